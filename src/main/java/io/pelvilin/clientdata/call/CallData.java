/*
 * Records calls with their recipient, direction, video flag and start time. It then updates the
 * video flag and end time by row id and lists all calls in id order.
 */
package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.call.CallRecord;
import java.util.List;

public class CallData {
    private final Db db;

    public CallData(Db db) {
        this.db = db;
    }

    /**
     * Returns the new row id, which setVideo and end take as their id argument.
     */
    public long create(RecipientKey recipientKey, boolean outgoing, boolean video, long started) {
        return db.insert("INSERT INTO calls (recipient_id, outgoing, video, started) VALUES (?, ?, ?, ?)",
                recipientKey.id(), outgoing, video, started);
    }

    public void setVideo(long id, boolean video) {
        db.update("UPDATE calls SET video = ? WHERE id = ?", video, id);
    }

    public void end(long id, long ended) {
        db.update("UPDATE calls SET ended = ? WHERE id = ?", ended, id);
    }

    /**
     * create never sets ended, so a call not yet ended reads back as 0 if the column holds NULL,
     * because getLong maps NULL to 0.
     */
    public List<CallRecord> findAll() {
        return db.list("SELECT * FROM calls ORDER BY id", rs -> new CallRecord(rs.getLong("id"),
                new RecipientKey(rs.getLong("recipient_id")), rs.getBoolean("outgoing"), rs.getBoolean("video"),
                rs.getLong("started"), rs.getLong("ended")));
    }
}
