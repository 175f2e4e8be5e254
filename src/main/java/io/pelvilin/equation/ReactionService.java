package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.reaction.ReactionDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.ReactionRecord;

public class ReactionService {

    public ReactionService(SqliteStorageBean storage, MessagingClient messagingClient) {
    }

    public ReactionRecord getReactionRecordFromDb(ReactionDbRecord r) {
        return new ReactionRecord(r.messageKey(), r.author(), r.emoji(), r.timestamp());
    }

    public void storeAndNotifyReaction(String emoji, boolean remove, MessageKey target, RecipientKey channelRecipient,
            RecipientKey author, long timestamp) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
