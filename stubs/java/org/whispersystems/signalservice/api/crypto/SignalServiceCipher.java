// Stand-in for the Signal service library's envelope cipher: only the members this project calls.
package org.whispersystems.signalservice.api.crypto;

import java.util.concurrent.locks.Lock;
import org.signal.libsignal.metadata.InvalidMetadataMessageException;
import org.signal.libsignal.metadata.InvalidMetadataVersionException;
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.ProtocolException;
import org.signal.libsignal.metadata.ProtocolInvalidMessageException;
import org.signal.libsignal.metadata.SelfSendException;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.protocol.DuplicateMessageException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public class SignalServiceCipher {
    private final SignalServiceAccountDataStore store;

    /**
     * The address, device id, lock and certificate validator are ignored here, unlike the
     * library's cipher, which uses them, the validator to check sealed-sender certificates.
     */
    public SignalServiceCipher(SignalServiceAddress localAddress, int localDeviceId, SignalServiceAccountDataStore store,
            Lock lock, CertificateValidator certificateValidator) {
        this.store = store;
    }

    public SignalServiceCipherResult decrypt(Envelope envelope, long serverDeliveredTimestamp)
            throws ProtocolException, InvalidMetadataMessageException, InvalidMetadataVersionException, SelfSendException {
        String sender = envelope.getSourceServiceId();
        int device = envelope.getSourceDevice();
        try {
            ServiceId source = ServiceId.parseFromString(sender);
            SessionCipher cipher = new SessionCipher(store, new SignalProtocolAddress(source.toServiceIdString(), device));
            byte[] body = envelope.getContent().toByteArray();
            byte[] plain;
            // the store is shared with the sender: one session operation at a time
            synchronized (store) {
                // Only prekey and ordinary ciphertext envelopes decrypt here. Any other type,
                // sealed sender included, throws InvalidMetadataMessageException, unlike the
                // library's cipher, which also opens sealed-sender envelopes.
                plain = switch (envelope.getType()) {
                    case PREKEY_BUNDLE -> cipher.decrypt(new PreKeySignalMessage(body));
                    case CIPHERTEXT -> cipher.decrypt(new SignalMessage(body));
                    default -> throw new InvalidMetadataMessageException("Unsupported envelope type " + envelope.getType());
                };
            }
            return new SignalServiceCipherResult(SignalServiceProtos.Content.parseFrom(plain),
                    new EnvelopeMetadata(source, null, device));
        } catch (DuplicateMessageException e) {
            throw new ProtocolDuplicateMessageException(e, sender, device);
        } catch (InvalidMetadataMessageException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtocolInvalidMessageException(new InvalidMessageException(e), sender, device);
        }
    }
}
