// Stand-in for the Signal service library's envelope cipher: only the members this project calls.
package org.whispersystems.signalservice.api.crypto;

import java.util.concurrent.locks.Lock;
import org.signal.libsignal.metadata.InvalidMetadataMessageException;
import org.signal.libsignal.metadata.InvalidMetadataVersionException;
import org.signal.libsignal.metadata.ProtocolException;
import org.signal.libsignal.metadata.SelfSendException;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceCipher {

    private final SignalServiceAddress localAddress;
    private final int localDeviceId;
    private final SignalServiceAccountDataStore store;
    private final Lock lock;
    private final CertificateValidator certificateValidator;

    public SignalServiceCipher(SignalServiceAddress localAddress, int localDeviceId, SignalServiceAccountDataStore store,
            Lock lock, CertificateValidator certificateValidator) {
        this.localAddress = localAddress;
        this.localDeviceId = localDeviceId;
        this.store = store;
        this.lock = lock;
        this.certificateValidator = certificateValidator;
    }

    /** Duplicates are reported as ProtocolDuplicateMessageException, a ProtocolException. */
    public SignalServiceCipherResult decrypt(SignalServiceProtos.Envelope envelope, long serverDeliveredTimestamp)
            throws ProtocolException, InvalidMetadataMessageException, InvalidMetadataVersionException, SelfSendException {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
