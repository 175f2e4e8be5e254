package io.pelvilin.equation.incoming;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.message.MessagingClient;
import java.io.IOException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** Handles sync messages from our other devices (receiving is a later issue). */
public class SyncMessageProcessor {

    private MessagingClient messagingClient;

    public SyncMessageProcessor(EquationManager waveManager) {
    }

    public void setMessagingClient(MessagingClient messagingClient) {
        this.messagingClient = messagingClient;
    }

    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage message,
            UserDbRecord sender, RecipientRecord channel) throws InvalidMessageException, IOException {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
