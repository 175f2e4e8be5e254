package io.pelvilin.equation.internal;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.IntStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

public class KeyUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static IdentityKeyPair generateIdentityKeyPair() {
        return IdentityKeyPair.generate();
    }

    public static SignedPreKeyRecord generateSignedPreKey(ECPrivateKey identityKey) {
        ECKeyPair keyPair = Curve.generateKeyPair();
        byte[] signature = identityKey.calculateSignature(keyPair.getPublicKey().serialize());
        return new SignedPreKeyRecord(randomId(), System.currentTimeMillis(), keyPair, signature);
    }

    public static KyberPreKeyRecord generateKyberPreKey(ECPrivateKey identityKey) {
        KEMKeyPair keyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        byte[] signature = identityKey.calculateSignature(keyPair.getPublicKey().serialize());
        return new KyberPreKeyRecord(randomId(), System.currentTimeMillis(), keyPair, signature);
    }

    public static List<PreKeyRecord> generatePreKeys(int count) {
        int start = RANDOM.nextInt(0xFFFFFF - count) + 1;
        return IntStream.range(start, start + count).mapToObj(id -> new PreKeyRecord(id, Curve.generateKeyPair())).toList();
    }

    public static byte[] deriveStorageKey(byte[] masterKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(masterKey, "HmacSHA256"));
            return mac.doFinal("Storage Service Encryption".getBytes());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] randomBytes(int count) {
        byte[] answer = new byte[count];
        RANDOM.nextBytes(answer);
        return answer;
    }

    static int randomId() {
        return RANDOM.nextInt(0xFFFFFE) + 1;
    }
}
