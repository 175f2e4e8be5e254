/*
 * Maps the message table to MessageDbRecord values and back through the shared Db helper. Every
 * read goes through the ROW mapper, so a column a query returns is only visible once ROW maps it.
 * Queries filtered by receiver reuse the TO prefix and append their own conditions and ordering.
 * The enum columns receipt_type and story_type hold ordinals: updateReceiptStatus writes them and
 * ROW reads them back, so the two must stay in step. Message keys are the row ids that
 * insertMessage returns.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public class MessageData {
    /**
     * Builds one record from the current row. sender_id and original_id are read as nullable
     * Longs, and a null gives a null key. The enum columns index values() by ordinal, so a stored
     * number outside the declared constants throws ArrayIndexOutOfBoundsException.
     */
    private static final Db.Row<MessageDbRecord> ROW = rs -> {
        Long sender = Db.optLong(rs, "sender_id");
        Long original = Db.optLong(rs, "original_id");
        return new MessageDbRecord(new MessageKey(rs.getLong("id")), sender == null ? null : new UserKey(sender),
                new RecipientKey(rs.getLong("receiver_id")), rs.getString("body"),
                Db.decodeRanges(rs.getString("body_ranges")), rs.getLong("date_sent"), rs.getLong("date_received"),
                ReceiptType.values()[rs.getInt("receipt_type")], rs.getLong("receipt_timestamp"), rs.getInt("expires_in"),
                rs.getLong("expire_started"), StoryType.values()[rs.getInt("story_type")], rs.getString("info_message"),
                rs.getBoolean("is_read"), rs.getBoolean("view_once"), rs.getInt("flags"),
                original == null ? null : new MessageKey(original));
    };
    /**
     * Shared prefix for the receiver queries. Callers append AND clauses and ORDER BY, so it must
     * stay a single WHERE clause with nothing after it.
     */
    private static final String TO = "SELECT * FROM message WHERE receiver_id = ?";

    private final Db db;

    public MessageData(Db db) {
        this.db = db;
    }

    public MessageKey insertMessage(InsertMessageRequest r) {
        MessageKey original = r.getOriginalMessageKey();
        // date_received comes from the local clock at insert time, while date_sent comes from the
        // request. A null sender key or original key is stored as NULL.
        return new MessageKey(db.insert("INSERT INTO message (sender_id, receiver_id, body, body_ranges, date_sent,"
                + " date_received, expires_in, expire_started, original_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                r.getSenderKey() == null ? null : r.getSenderKey().id(), r.getReceiverKey().id(), r.getContent(),
                Db.encodeRanges(r.getBodyRanges()), r.getTimestamp(), System.currentTimeMillis(), r.getExpiration(),
                r.getExpireTimestamp(), original == null ? null : original.id()));
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return db.one("SELECT * FROM message WHERE id = ?", ROW, key.id());
    }

    public List<MessageDbRecord> getByToRecipientKey(RecipientKey to) {
        return db.list(TO + " ORDER BY date_sent", ROW, to.id());
    }

    public List<MessageDbRecord> getByToRecipientKeyBefore(RecipientKey to, long endTime, int maxItems) {
        // The inner query picks the maxItems newest messages sent strictly before endTime, and the
        // outer query puts them back in oldest-first order. Example: dates 10, 20, 30 and 40 with
        // endTime 35 and maxItems 2 give 30, 20 from the inner query and a result of 20, 30.
        return db.list("SELECT * FROM (" + TO + " AND date_sent < ? ORDER BY date_sent DESC LIMIT ?) ORDER BY date_sent",
                ROW, to.id(), endTime, maxItems);
    }

    public List<MessageDbRecord> getByToRecipientKeyInterval(RecipientKey to, long from, long until) {
        // The window is half-open: from is excluded and until is included. Calls with adjacent
        // bounds therefore neither skip nor repeat a message.
        return db.list(TO + " AND date_sent > ? AND date_sent <= ? ORDER BY date_sent", ROW, to.id(), from, until);
    }

    public int getNumberOfMessagesAfter(RecipientKey to, long after) {
        // Counts with a strict greater-than, which matches the excluded lower bound of
        // getByToRecipientKeyInterval.
        return db.one("SELECT COUNT(*) FROM message WHERE receiver_id = ? AND date_sent > ?", rs -> rs.getInt(1), to.id(),
                after);
    }

    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey from, long dateSent) {
        // The sender is resolved through the user table because messages store a user id, not a
        // recipient id. Rows whose sender_id is NULL never match.
        return db.one("SELECT m.* FROM message m JOIN user u ON m.sender_id = u.id WHERE u.recipient_id = ?"
                + " AND m.date_sent = ?", ROW, from.id(), dateSent);
    }

    public void updateExpireStarted(MessageKey key, long expireStarted) {
        db.update("UPDATE message SET expire_started = ? WHERE id = ?", expireStarted, key.id());
    }

    public List<MessageDbRecord> getExpired(long now) {
        // Only messages with a positive timer that has been started qualify. expires_in is
        // multiplied by 1000 before it is added to expire_started. Example: expire_started 1000
        // and expires_in 5 count as expired once now reaches 6000.
        return db.list("SELECT * FROM message WHERE expires_in > 0 AND expire_started > 0"
                + " AND expire_started + expires_in * 1000 <= ?", ROW, now);
    }

    public void delete(MessageKey key) {
        db.update("DELETE FROM message WHERE id = ?", key.id());
    }

    public void updateReceiptStatus(MessageKey key, ReceiptType type, long timestamp) {
        // Stores the ordinal rather than getV, so that ROW's values() lookup reads the same
        // constant back.
        db.update("UPDATE message SET receipt_type = ?, receipt_timestamp = ? WHERE id = ?", type.ordinal(), timestamp,
                key.id());
    }
}
