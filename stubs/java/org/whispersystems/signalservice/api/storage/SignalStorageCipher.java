// Stand-in for the Signal service library's storage cipher: AES-256-GCM, a 12-byte nonce before the ciphertext.
package org.whispersystems.signalservice.api.storage;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.protocol.InvalidKeyException;

public class SignalStorageCipher {
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            byte[] out = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(data);
            byte[] all = Arrays.copyOf(nonce, 12 + out.length);
            System.arraycopy(out, 0, all, 12, out.length);
            return all;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws InvalidKeyException {
        try {
            return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("Could not decrypt storage data: " + e);
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return c;
    }
}
