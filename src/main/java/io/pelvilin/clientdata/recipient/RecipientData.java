/*
 * Creates and reads recipient rows, which are either groups or contacts, and manages their storage
 * ids. The two storage-id listings share one query that filters on is_group and skips rows with no
 * storage id.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.Db;
import java.util.List;

public class RecipientData {
    private final Db db;

    public RecipientData(Db db) {
        this.db = db;
    }

    public RecipientKey create(boolean isGroup, byte[] storageId) {
        // Returns the new row id as the key. storageId may be null, which is what UserData passes
        // when it creates a contact.
        return new RecipientKey(db.insert("INSERT INTO recipient (is_group, storage_id) VALUES (?, ?)", isGroup, storageId));
    }

    public void setStorageId(RecipientKey key, byte[] storageId) {
        db.update("UPDATE recipient SET storage_id = ? WHERE id = ?", storageId, key.id());
    }

    public RecipientRecord findByKey(RecipientKey key) {
        return db.one("SELECT * FROM recipient WHERE id = ?", rs -> new RecipientRecord(key, rs.getBoolean("is_group"),
                rs.getInt("expire_messages"), rs.getInt("expire_timer_version")), key.id());
    }

    public List<byte[]> getGroupV2StorageIds() {
        return storageIds(true);
    }

    public List<byte[]> getContactStorageIds() {
        return storageIds(false);
    }

    private List<byte[]> storageIds(boolean group) {
        // true lists group recipients and false lists contacts. Rows with a NULL storage id are
        // left out.
        return db.list("SELECT storage_id FROM recipient WHERE is_group = ? AND storage_id IS NOT NULL",
                rs -> rs.getBytes(1), group);
    }
}
