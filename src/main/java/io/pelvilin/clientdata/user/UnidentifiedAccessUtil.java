/*
 * Builds sealed-sender access values from a process-wide sender certificate and profile keys.
 * Until setSenderCertificate stores a certificate, every lookup yields null access, which becomes
 * an empty Optional in the pair.
 */
package io.pelvilin.clientdata.user;

import java.util.Optional;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.metadata.certificate.SenderCertificate;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;

public class UnidentifiedAccessUtil {
    /**
     * Mode thresholds: a mode below ENABLED gives no access, ENABLED needs a profile key, and
     * UNRESTRICTED does not use one.
     */
    private static final int ENABLED = 2, UNRESTRICTED = 3;
    private static volatile byte[] senderCertificate;

    public static void setSenderCertificate(byte[] certificate) {
        senderCertificate = certificate;
    }

    public static UnidentifiedAccessPair getUnidentifiedAccessPair(int sealedSenderMode, byte[] theirProfileKey, byte[] ourProfileKey)
            throws InvalidCertificateException, InvalidInputException {
        // Our own side always uses ENABLED, so its access depends only on whether our profile key
        // is present.
        return new UnidentifiedAccessPair(Optional.ofNullable(getUnidentifiedAccess(sealedSenderMode, theirProfileKey)),
                Optional.ofNullable(getUnidentifiedAccess(ENABLED, ourProfileKey)));
    }

    public static UnidentifiedAccess getUnidentifiedAccess(int sealedSenderMode, byte[] profileKey)
            throws InvalidCertificateException, InvalidInputException {
        // Reads the volatile field once, so the checks and the returned access use the same
        // certificate even if another thread replaces it.
        byte[] certificate = senderCertificate;
        if (certificate == null || sealedSenderMode < ENABLED || (sealedSenderMode == ENABLED && profileKey == null)) {
            return null;
        }
        // Parsing the certificate makes an unparseable one fail with InvalidCertificateException
        // before any access is built. The parsed object itself is discarded.
        new SenderCertificate(certificate);
        byte[] accessKey = sealedSenderMode == UNRESTRICTED ? new byte[16] : new ProfileKey(profileKey).deriveAccessKey();
        return new UnidentifiedAccess(accessKey, certificate);
    }
}
