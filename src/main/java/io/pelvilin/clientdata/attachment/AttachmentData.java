/*
 * Stores attachment pointers as serialized protobuf bytes, together with the owning message id and
 * a local path. It reads them back as AttachmentRecord values, and both lookups map rows through
 * one shared ROW function.
 */
package io.pelvilin.clientdata.attachment;

import com.google.protobuf.InvalidProtocolBufferException;
import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;

public class AttachmentData {
    /**
     * Row.map may throw only SQLException, so a pointer that fails to parse is rethrown as
     * IllegalStateException.
     */
    private static final Db.Row<AttachmentRecord> ROW = rs -> {
        try {
            return new AttachmentRecord(new AttachmentKey(rs.getLong("id")), new MessageKey(rs.getLong("message_id")),
                    AttachmentPointer.parseFrom(rs.getBytes("pointer")), rs.getString("path"));
        } catch (InvalidProtocolBufferException ex) {
            throw new IllegalStateException(ex);
        }
    };

    private final Db db;

    public AttachmentData(Db db) {
        this.db = db;
    }

    /**
     * Returns the key of the newly inserted row, taken from last_insert_rowid.
     */
    public AttachmentKey addAttachment(MessageKey message, AttachmentPointer pointer, String path) {
        return new AttachmentKey(db.insert("INSERT INTO attachment (message_id, pointer, path) VALUES (?, ?, ?)",
                message.id(), pointer.toByteArray(), path));
    }

    public List<AttachmentRecord> findByMessageKey(MessageKey key) {
        // Ordering by id returns attachments in insertion order; a message without attachments
        // gives an empty list.
        return db.list("SELECT * FROM attachment WHERE message_id = ? ORDER BY id", ROW, key.id());
    }

    public AttachmentRecord findByKey(AttachmentKey key) {
        // Returns null when no row has that id.
        return db.one("SELECT * FROM attachment WHERE id = ?", ROW, key.id());
    }
}
