/*
 * Persists canvas versions per channel, storing body ranges as text through Db.encodeRanges and
 * decoding them on read. createCanvas inserts a row and returns its key. updateCanvas overwrites
 * the author, body, ranges and version of an existing row in place, leaving its channel and
 * identifier unchanged.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public class CanvasData {
    private static final Db.Row<CanvasDbRecord> ROW = rs -> new CanvasDbRecord(new CanvasKey(rs.getLong("id")),
            new ChannelKey(rs.getLong("channel_id")), rs.getString("identifier"), new RecipientKey(rs.getLong("author_id")),
            rs.getString("body"), Db.decodeRanges(rs.getString("body_ranges")), rs.getInt("version"));

    private final Db db;

    public CanvasData(Db db) {
        this.db = db;
    }

    public List<CanvasDbRecord> getByChannel(ChannelKey channel) {
        // The highest version comes first, so the first element is the latest; an unknown channel
        // gives an empty list.
        return db.list("SELECT * FROM canvas WHERE channel_id = ? ORDER BY version DESC", ROW, channel.id());
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        return db.one("SELECT * FROM canvas WHERE id = ?", ROW, key.id());
    }

    /**
     * Null bodyRanges are stored as NULL and come back as an empty list.
     */
    public CanvasKey createCanvas(CreateCanvasRequest r) {
        return new CanvasKey(db.insert("INSERT INTO canvas (channel_id, identifier, author_id, body, body_ranges, version)"
                + " VALUES (?, ?, ?, ?, ?, ?)", r.channelKey().id(), r.identifier(), r.author().id(), r.content(),
                Db.encodeRanges(r.bodyRanges()), r.version()));
    }

    public CanvasKey updateCanvas(UpdateCanvasRequest r) {
        db.update("UPDATE canvas SET author_id = ?, body = ?, body_ranges = ?, version = ? WHERE id = ?", r.author().id(),
                r.content(), Db.encodeRanges(r.bodyRanges()), r.version(), r.key().id());
        // The key returned is the one taken from the request, not a value read from the database.
        return r.key();
    }
}
