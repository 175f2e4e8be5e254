/*
 * Looks up the stored identity key for a protocol address in the ACI identity store.
 */
package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.Db;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.SignalProtocolAddress;

public class IdentityData {
    private final Db db;

    public IdentityData(Db db) {
        this.db = db;
    }

    /**
     * Only the address name is matched, so every device id under one name gets the same result.
     * Returns null when nothing is stored; key bytes that fail to parse become
     * IllegalStateException.
     */
    public IdentityStoreRecord findByAddress(SignalProtocolAddress address) {
        byte[] key = db.one("SELECT identity_key FROM identity WHERE store = 'ACI' AND address = ?", rs -> rs.getBytes(1),
                address.getName());
        try {
            return key == null ? null : new IdentityStoreRecord(address.getName(), new IdentityKey(key));
        } catch (InvalidKeyException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
