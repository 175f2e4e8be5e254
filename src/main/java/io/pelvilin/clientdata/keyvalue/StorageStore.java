/*
 * Persists the storage key bytes under the name storage.key.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Db;
import org.whispersystems.signalservice.api.storage.StorageKey;

public class StorageStore extends KeyValueStore {
    public StorageStore(Db db) {
        super(db, "storage.");
    }

    public StorageKey getStorageKey() {
        byte[] key = (byte[]) get("key");
        // Returns null until setStorageKey has been called.
        return key == null ? null : new StorageKey(key);
    }

    public void setStorageKey(byte[] key) {
        put("key", key);
    }
}
