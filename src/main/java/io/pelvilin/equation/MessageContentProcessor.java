/*
 * Turns decoded Signal content into stored records and client notifications. processDataMessage
 * either routes a reaction to EquationManager, or inserts a message with its body ranges, quote
 * link and attachment rows and then pushes the stored record to the client. Typing messages are
 * forwarded as they are. Receipts are first recorded against this user's sent messages and then
 * forwarded. The messaging client is set after construction, and each notification is skipped
 * while it is null.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.signal.SignalBridge;
import java.util.UUID;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;

public class MessageContentProcessor {
    private static final Logger LOG = Logger.getLogger(MessageContentProcessor.class.getName());

    private final SqliteStorageBean storage;
    private final EquationManager waveManager;
    private MessagingClient messagingClient;

    public MessageContentProcessor(SqliteStorageBean storage, EquationManager waveManager, StoryService storyService,
            SignalBridge signalBridge) {
        this.storage = storage;
        this.waveManager = waveManager;
    }

    public void setMessagingClient(MessagingClient messagingClient) {
        this.messagingClient = messagingClient;
    }

    /**
     * Only content that carries a story message is ignored; the sender and channel do not affect
     * the result.
     */
    public boolean shouldIgnore(SignalServiceProtos.Content content, RecipientRecord sender, RecipientRecord channel) {
        return content.hasStoryMessage();
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, DataMessage message, UserDbRecord sender,
            RecipientRecord channel) {
        // Callers without a target sent timestamp use this overload, which supplies 0.
        processDataMessage(envelope, message, sender, channel, 0);
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, DataMessage message, UserDbRecord sender,
            RecipientRecord channel, long targetSentTimestamp) {
        // A reaction is handled entirely by the manager and never becomes a message row.
        if (message.hasReaction()) {
            waveManager.processIncomingReaction(message.getReaction(), sender.recipientKey(), envelope.getTimestamp());
            return;
        }
        InsertMessageRequest request = new InsertMessageRequest();
        request.setContent(message.getBody());
        request.setSenderKey(sender.key());
        request.setReceiverKey(channel.key());
        // A range becomes a mention when it carries an ACI; otherwise it becomes a style converted
        // from the proto style number.
        request.setBodyRanges(message.getBodyRangesList().stream().map(b -> b.hasMentionAci()
                ? BodyRange.fromMentionAci(b.getMentionAci(), b.getStart(), b.getLength())
                : BodyRange.fromStyle(EquationManager.getStyleFromProto(b.getStyle().getNumber()), b.getStart(), b.getLength())).toList());
        request.setTimestamp(message.getTimestamp());
        request.setExpiration(message.getExpireTimer());
        // Called with the request fully filled in and before the insert, so the manager sees the
        // complete request together with the target timestamp.
        waveManager.handleEditedMessage(targetSentTimestamp, sender.recipientKey(), request);
        MessageKey key = storage.getMessageData().insertMessage(request);
        // The quoted message is found by its author's recipient key, with the quote id used as the
        // sent timestamp. An invalid author ACI is only logged, and the quote is still stored with
        // a null target key.
        if (message.hasQuote()) {
            DataMessage.Quote quote = message.getQuote();
            MessageDbRecord quoted = null;
            try {
                UserDbRecord author = storage.getUserData().getUserForServiceId(ServiceId.parseFromString(quote.getAuthorAci()));
                quoted = storage.getMessageData().getByFromRecipientKeyAndDateSent(author.recipientKey(), quote.getId());
            } catch (ServiceId.InvalidServiceIdException e) {
                LOG.warning("Quote with an invalid author: " + e);
            }
            waveManager.storeQuoteInfo(key, quoted == null ? null : quoted.key(), quote);
        }
        // Each pointer gets its own path made of the attachment directory, the channel key's
        // serialized form and a random UUID, so attachments get distinct file names.
        for (AttachmentPointer pointer : message.getAttachmentsList()) {
            // the local file it will be downloaded to
            storage.getAttachmentData().addAttachment(key, pointer, waveManager.SIGNAL_FX_ATTACHMENT_DIR
                    .resolve(channel.key().serialize()).resolve(UUID.randomUUID().toString()).toString());
        }
        if (messagingClient != null) {
            // Reads the row back, so the client receives the record as stored, including its
            // assigned key.
            messagingClient.gotMessageRecord(waveManager.getMessageRecordFromDb(storage.getMessageData().findByKey(key)));
        }
    }

    public void processTypingMessage(SignalServiceProtos.TypingMessage message, RecipientKey sender, RecipientKey channel) {
        if (messagingClient != null) {
            messagingClient.gotTypingMessage(sender, channel, message.getAction() == SignalServiceProtos.TypingMessage.Action.STARTED);
        }
    }

    public void processReceiptMessage(SignalServiceProtos.ReceiptMessage message, long envelopeTimestamp, RecipientKey sender) {
        // The receipt type is the constant that many places after DELIVERED; for example, proto
        // number 0 gives DELIVERED and 1 gives the constant after it.
        ReceiptType type = ReceiptType.values()[ReceiptType.DELIVERED.ordinal() + message.getType().getNumber()];
        RecipientKey self = waveManager.getSelf().recipient().key();
        RecipientKey receiver = sender;
        for (long timestamp : message.getTimestampList()) {
            // Only messages this user sent are looked up, each matched by a sent timestamp listed
            // in the receipt.
            MessageDbRecord m = storage.getMessageData().getByFromRecipientKeyAndDateSent(self, timestamp);
            if (m != null) {
                receiver = m.receiverKey();
                storage.getReceiptData().addReceipt(new ReceiptDbRecord(m.key(), sender, type, envelopeTimestamp));
                // Status only moves forward in enum order, so a receipt of a lower type never
                // lowers a higher stored status.
                if (type.ordinal() > m.receiptType().ordinal()) {
                    storage.getMessageData().updateReceiptStatus(m.key(), type, envelopeTimestamp);
                }
            }
        }
        // receiver is the receiver of the last matched message, or the sender if nothing matched;
        // either way the client gets all listed timestamps.
        if (messagingClient != null) {
            messagingClient.gotReceiptMessage(sender, receiver, type.getV(), message.getTimestampList(), envelopeTimestamp);
        }
    }
}
