/*
 * Inserts proxy rows with host, port, identifier and remote id. The record's key is not part of
 * the insert.
 */
package io.pelvilin.clientdata.proxy;

import io.pelvilin.clientdata.Db;

public class ProxyData {
    private final Db db;

    public ProxyData(Db db) {
        this.db = db;
    }

    public void createProxy(ProxyRecord p) {
        db.update("INSERT INTO proxy (host, port, identifier, remote_id) VALUES (?, ?, ?, ?)", p.host(), p.port(),
                p.identifier(), p.remoteId());
    }
}
