/*
 * Persists reactions to stored messages and notifies the messaging client, and converts stored
 * reaction rows to the client model.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.reaction.ReactionDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.ReactionRecord;

public class ReactionService {
    private final SqliteStorageBean storage;
    private final MessagingClient messagingClient;

    public ReactionService(SqliteStorageBean storage, MessagingClient messagingClient) {
        this.storage = storage;
        this.messagingClient = messagingClient;
    }

    public ReactionRecord getReactionRecordFromDb(ReactionDbRecord r) {
        return new ReactionRecord(r.messageKey(), r.author(), r.emoji(), r.timestamp());
    }

    public void storeAndNotifyReaction(String emoji, boolean remove, MessageKey target, RecipientKey channelRecipient,
            RecipientKey author, long timestamp) {
        // Removal stores a null emoji for this author and message, while the notification still
        // carries the emoji along with the remove flag. With no client, the change is only stored.
        storage.getReactionData().setReaction(target, author, remove ? null : emoji, timestamp);
        if (messagingClient != null) {
            messagingClient.gotReaction(new ReactionRecord(target, author, emoji, timestamp), remove);
        }
    }
}
