package io.pelvilin.equation.incoming;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.util.SignalServiceProtoUtil;
import java.io.IOException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SyncMessageProcessor {
    private final EquationManager waveManager;

    public SyncMessageProcessor(EquationManager waveManager) {
        this.waveManager = waveManager;
    }

    public void setMessagingClient(MessagingClient messagingClient) {
    }

    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage message,
            UserDbRecord sender, RecipientRecord channel) throws InvalidMessageException, IOException {
        if (message.hasSent()) {
            // stored as a message from us (the sender) to the transcript's destination
            SignalServiceProtos.DataMessage data = message.getSent().getMessage();
            RecipientRecord destination;
            if (SignalServiceProtoUtil.hasGroupContext(data)) {
                destination = waveManager.getGroupRecipient(data.getGroupV2()).orElseGet(() -> waveManager.createGroupRecipient(data.getGroupV2()));
            } else {
                try {
                    ServiceId id = ServiceId.parseFromString(message.getSent().getDestinationServiceId());
                    destination = waveManager.getSqliteStorageBean().getRecipientData().findByKey(
                            waveManager.getSqliteStorageBean().getUserData().getUserForServiceId(id).recipientKey());
                } catch (ServiceId.InvalidServiceIdException e) {
                    throw new InvalidMessageException(e);
                }
            }
            waveManager.getSignalBridge().processDataMessage(envelope, data, sender, destination);
        }
        if (message.getReadCount() > 0) {
            waveManager.processReadMessages(message.getReadList(), System.currentTimeMillis());
        }
    }
}
