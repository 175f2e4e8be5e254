package io.pelvilin.equation.internal;

import java.security.SecureRandom;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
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

    /** Prekey ids are 24-bit and never 0. */
    static int randomId() {
        return RANDOM.nextInt(0xFFFFFE) + 1;
    }
}
