/*
 * Keeps boolean preferences under the pref. prefix, stored as 1 or 0.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Db;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

public class PreferenceStore extends KeyValueStore {
    public PreferenceStore(Db db) {
        super(db, "pref.");
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = get(key);
        // Any non-zero number reads as true; an absent key returns the given default.
        return v == null ? defaultValue : ((Number) v).intValue() != 0;
    }

    public void putBoolean(String key, boolean value) {
        put(key, value ? 1 : 0);
    }

    public Preferences getPreferences() {
        // Read receipts default to on until a value has been stored.
        return new Preferences(getBoolean("readReceipts", true));
    }

    public void storeAccountRecord(AccountRecord record) {
        // Copies only the read-receipts flag from the account record.
        putBoolean("readReceipts", record.getReadReceipts());
    }
}
