/*
 * Stores named values in the kv table; each subclass adds its own name prefix, so different stores
 * never share a name.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.Db;

abstract class KeyValueStore {
    private final Db db;
    private final String prefix;

    KeyValueStore(Db db, String prefix) {
        this.db = db;
        this.prefix = prefix;
    }

    /**
     * Names are prefixed, so aci in AccountStore reads account.aci. null covers both a missing row
     * and a NULL value.
     */
    Object get(String name) {
        return db.one("SELECT value FROM kv WHERE name = ?", rs -> rs.getObject(1), prefix + name);
    }

    void put(String name, Object value) {
        db.update("INSERT OR REPLACE INTO kv (name, value) VALUES (?, ?)", prefix + name, value);
    }

    /**
     * Defaults to 0 when the name is absent.
     */
    int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : ((Number) v).intValue();
    }
}
