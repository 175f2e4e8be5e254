package io.pelvilin.equation.net;

import com.gluonhq.snl.NetworkClient;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.signal.libsignal.protocol.NoSessionException;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** Encrypts and sends messages, receipts and attachments. */
public class SignalSender {

    private final NetworkAPI networkAPI;
    private final CredentialsProvider credentialsProvider;
    private final SignalServiceDataStore store;
    private final NetworkClient pipe;
    private final NetworkClient unidentifiedPipe;
    private final Lock lock;

    public SignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore store,
            NetworkClient pipe, NetworkClient unidentifiedPipe, Lock lock) {
        this.networkAPI = networkAPI;
        this.credentialsProvider = credentialsProvider;
        this.store = store;
        this.pipe = pipe;
        this.unidentifiedPipe = unidentifiedPipe;
        this.lock = lock;
    }

    public SendMessageResult sendDataMessage(SignalServiceAddress recipient, Optional<UnidentifiedAccessPair> access,
            ContentHint contentHint, SignalServiceProtos.DataMessage message, boolean urgent, boolean story)
            throws UntrustedIdentityException, IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /** Sends with sender keys to the members of the group given by distributionId. */
    public List<SendMessageResult> sendGroupDataMessage(UUID distributionId, Optional<byte[]> groupId,
            List<SignalServiceAddress> recipients, List<UnidentifiedAccess> access, boolean isRecipientUpdate,
            ContentHint contentHint, SignalServiceProtos.DataMessage message, boolean urgent, boolean story,
            SignalServiceProtos.EditMessage editMessage) throws NoSessionException, IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /** Sends to each recipient on its own (no sender keys). */
    public List<SendMessageResult> sendDataMessage(Optional<byte[]> groupId, List<SignalServiceAddress> recipients,
            List<Optional<UnidentifiedAccessPair>> access, boolean isRecipientUpdate, ContentHint contentHint,
            SignalServiceProtos.DataMessage message, BooleanSupplier canceled, Consumer<SendMessageResult> progress,
            boolean urgent) throws UntrustedIdentityException, IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream attachment) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    /** Sends the receipt to the recipient and its sync form to our own other devices. */
    public void sendReceipt(SignalServiceAddress recipient, Optional<UnidentifiedAccessPair> access,
            SignalServiceProtos.ReceiptMessage receipt, SignalServiceProtos.SyncMessage sync, boolean urgent) throws IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
