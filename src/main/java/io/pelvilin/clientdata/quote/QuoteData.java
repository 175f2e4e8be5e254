/*
 * Persists the quote attached to a message and reads it back by the quoting message's key. The
 * quote type is stored by enum name and read with valueOf, so renaming a constant breaks rows
 * already stored. Body ranges go through Db's encode and decode pair.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.message.MessageKey;

public class QuoteData {
    private final Db db;

    public QuoteData(Db db) {
        this.db = db;
    }

    public void addQuote(QuoteRecord q) {
        // quotedMessageKey may be null, and quoted_id is then written as NULL.
        db.update("INSERT INTO quote (message_id, quoted_id, text, body_ranges, type) VALUES (?, ?, ?, ?, ?)",
                q.messageKey().id(), q.quotedMessageKey() == null ? null : q.quotedMessageKey().id(), q.text(),
                Db.encodeRanges(q.bodyRanges()), q.type().name());
    }

    public QuoteRecord findQuoteByMessageKey(MessageKey key) {
        return db.one("SELECT * FROM quote WHERE message_id = ?", rs -> {
            Long quoted = Db.optLong(rs, "quoted_id");
            return new QuoteRecord(new QuoteKey(rs.getLong("id")), key, quoted == null ? null : new MessageKey(quoted),
                    rs.getString("text"), Db.decodeRanges(rs.getString("body_ranges")),
                    QuoteRecord.Type.valueOf(rs.getString("type")));
        }, key.id());
    }
}
