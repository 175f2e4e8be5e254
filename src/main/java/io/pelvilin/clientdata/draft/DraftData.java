/*
 * Reads, writes and deletes the draft body stored for a channel.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.channel.ChannelKey;
import java.util.Optional;

public class DraftData {
    private final Db db;

    public DraftData(Db db) {
        this.db = db;
    }

    public Optional<DraftRecord> findDraftForChannel(ChannelKey channel) {
        // A channel with no draft row gives an empty Optional.
        return Optional.ofNullable(db.one("SELECT body FROM draft WHERE channel_id = ?",
                rs -> new DraftRecord(channel, rs.getString(1)), channel.id()));
    }

    public void updateDraft(ChannelKey channel, UpdateDraftRequest request) {
        // VALUES without a column list binds the channel id, then the body, in table column order.
        // OR REPLACE swaps out an existing draft only where the schema makes channel_id unique.
        db.update("INSERT OR REPLACE INTO draft VALUES (?, ?)", channel.id(), request.body());
    }

    public void clearDraft(ChannelKey channel) {
        db.update("DELETE FROM draft WHERE channel_id = ?", channel.id());
    }
}
