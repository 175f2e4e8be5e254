/*
 * Creates and reads channel rows, each tied to one recipient, and keeps a last-read value per
 * channel. The row mapper resolves each channel's recipient through RecipientData, so reading a
 * channel runs a second query while the first result set is still open. When RecipientData shares
 * this Db, as the storage bean arranges, that nested query reenters the lock the same thread
 * already holds.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.SQLException;
import java.util.List;

public class ChannelData {
    private final Db db;
    private final Db.Row<ChannelRecord> row;

    public ChannelData(Db db, RecipientData recipientData) {
        this.db = db;
        // The mapper is built per instance because it captures recipientData.
        this.row = rs -> new ChannelRecord(new ChannelKey(rs.getLong("id")),
                recipientData.findByKey(new RecipientKey(rs.getLong("recipient_id"))), rs.getLong("last_read"));
    }

    public ChannelKey create(RecipientKey recipient) {
        return new ChannelKey(db.insert("INSERT INTO channel (recipient_id) VALUES (?)", recipient.id()));
    }

    /**
     * This goes through select, so SQL failures surface as a checked SQLException instead of
     * IllegalStateException.
     */
    public List<ChannelRecord> findAll() throws SQLException {
        return db.select("SELECT * FROM channel ORDER BY id", row);
    }

    public ChannelKey findByRecipientKey(RecipientKey recipient) {
        // Fetches only the id and skips the recipient lookup; returns null when the recipient has
        // no channel.
        return db.one("SELECT id FROM channel WHERE recipient_id = ?", rs -> new ChannelKey(rs.getLong(1)), recipient.id());
    }

    public ChannelRecord findByKey(ChannelKey key) {
        return db.one("SELECT * FROM channel WHERE id = ?", row, key.id());
    }

    public void updateLastRead(ChannelKey key, long lastRead) {
        db.update("UPDATE channel SET last_read = ? WHERE id = ?", lastRead, key.id());
    }
}
