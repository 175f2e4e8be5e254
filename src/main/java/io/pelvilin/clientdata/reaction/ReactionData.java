/*
 * setReaction leaves at most one reaction per author on each message by deleting any existing row
 * before inserting. findByMessageKey lists a message's reactions in timestamp order.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public class ReactionData {
    private final Db db;

    public ReactionData(Db db) {
        this.db = db;
    }

    public void setReaction(MessageKey key, RecipientKey author, String emoji, long timestamp) {
        // The delete runs even when emoji is null. Passing null therefore removes the author's
        // reaction, and a new emoji replaces the old one.
        db.update("DELETE FROM reaction WHERE message_id = ? AND author_id = ?", key.id(), author.id());
        if (emoji != null) {
            db.update("INSERT INTO reaction (message_id, author_id, emoji, timestamp) VALUES (?, ?, ?, ?)", key.id(),
                    author.id(), emoji, timestamp);
        }
    }

    public List<ReactionDbRecord> findByMessageKey(MessageKey key) {
        return db.list("SELECT * FROM reaction WHERE message_id = ? ORDER BY timestamp", rs -> new ReactionDbRecord(key,
                new RecipientKey(rs.getLong("author_id")), rs.getString("emoji"), rs.getLong("timestamp")), key.id());
    }
}
