package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.signal.SignalBridge;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** Stores incoming content and reports it to the client (receiving is a later issue). */
public class MessageContentProcessor {

    private MessagingClient messagingClient;

    public MessageContentProcessor(SqliteStorageBean storage, EquationManager waveManager, StoryService storyService,
            SignalBridge signalBridge) {
    }

    public void setMessagingClient(MessagingClient messagingClient) {
        this.messagingClient = messagingClient;
    }

    public boolean shouldIgnore(SignalServiceProtos.Content content, RecipientRecord sender, RecipientRecord channel) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message,
            UserDbRecord sender, RecipientRecord channel) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message,
            UserDbRecord sender, RecipientRecord channel, long targetSentTimestamp) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void processTypingMessage(SignalServiceProtos.TypingMessage message, RecipientKey sender,
            RecipientKey channel) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void processReceiptMessage(SignalServiceProtos.ReceiptMessage message, long envelopeTimestamp,
            RecipientKey sender) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
