/*
 * Stores per-recipient receipts for messages in the receipt table and reads them back in timestamp
 * order. The receipt type is stored as its ordinal and decoded by indexing ReceiptType.values().
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public class ReceiptData {
    private final Db db;

    public ReceiptData(Db db) {
        this.db = db;
    }

    public void addReceipt(ReceiptDbRecord r) {
        db.update("INSERT INTO receipt (message_id, recipient_id, type, timestamp) VALUES (?, ?, ?, ?)",
                r.messageKey().id(), r.recipientKey().id(), r.type().ordinal(), r.timestamp());
    }

    public List<ReceiptDbRecord> findByMessageKey(MessageKey key) {
        // The mapper reuses the caller's key instead of reading message_id, because the WHERE
        // clause already fixes that column.
        return db.list("SELECT * FROM receipt WHERE message_id = ? ORDER BY timestamp", rs -> new ReceiptDbRecord(key,
                new RecipientKey(rs.getLong("recipient_id")), ReceiptType.values()[rs.getInt("type")],
                rs.getLong("timestamp")), key.id());
    }
}
