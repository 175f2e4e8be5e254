package io.pelvilin.equation.net;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;

public class ProfileCipherInputStream extends FilterInputStream {
    public ProfileCipherInputStream(InputStream in, ProfileKey profileKey) throws IOException {
        super(decrypt(in, profileKey));
    }

    private static InputStream decrypt(InputStream in, ProfileKey profileKey) throws IOException {
        try (in) {
            byte[] data = in.readAllBytes();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(profileKey.serialize(), "AES"), new GCMParameterSpec(128, data, 0, 12));
            return new ByteArrayInputStream(cipher.doFinal(data, 12, data.length - 12));
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not decrypt profile data", e);
        }
    }
}
