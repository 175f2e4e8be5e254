// Stand-in for the Signal service library's storage record id: the record type and its raw id.
package org.whispersystems.signalservice.api.storage;

import java.util.Arrays;

public record StorageId(int type, byte[] raw) {
    // Types as in the storage service's ManifestRecord.Identifier.Type.
    public static final int CONTACT = 1, GROUPV2 = 3, ACCOUNT = 4;

    public static StorageId forContact(byte[] raw) { return new StorageId(CONTACT, raw); }
    public static StorageId forGroupV2(byte[] raw) { return new StorageId(GROUPV2, raw); }
    public int getType() { return type; }
    public byte[] getRaw() { return raw; }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageId s && s.type == type && Arrays.equals(s.raw, raw);
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.hashCode(raw);
    }
}
