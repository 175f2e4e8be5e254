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

    public List<ReactionDbRecord> findByMessageKey(MessageKey key) {
        return db.list("SELECT * FROM reaction WHERE message_id = ? ORDER BY timestamp", rs -> new ReactionDbRecord(key,
                new RecipientKey(rs.getLong("author_id")), rs.getString("emoji"), rs.getLong("timestamp")), key.id());
    }
}
