/*
 * Lists and saves the canvases of a channel through the storage layer, stamping each save with the
 * local user as author and a raised version number.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.UpdateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;
import java.util.UUID;

public class CanvasService {
    private final EquationManager waveManager;
    private final SqliteStorageBean storage;

    public CanvasService(EquationManager waveManager, SqliteStorageBean storage) {
        this.waveManager = waveManager;
        this.storage = storage;
    }

    public List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) {
        return storage.getCanvasData().getByChannel(channelKey);
    }

    /**
     * A record without a key is created, using its identifier or a fresh random UUID; a record
     * with a key is updated. Either way the version is one above the record's, so 0 becomes 1. The
     * result is reread by key, so it reflects what storage holds.
     */
    public CanvasDbRecord storeRecord(CanvasDbRecord record) {
        RecipientKey author = waveManager.getSelf().recipient().key();
        int version = record.version() + 1;
        CanvasKey key = record.key() == null
                ? storage.getCanvasData().createCanvas(new CreateCanvasRequest(record.channelKey(),
                        record.identifier() == null ? UUID.randomUUID().toString() : record.identifier(),
                        author, record.body(), record.bodyRanges(), version))
                : storage.getCanvasData().updateCanvas(new UpdateCanvasRequest(record.key(), author,
                        record.body(), record.bodyRanges(), version));
        return storage.getCanvasData().findByKey(key);
    }
}
