// Stand-in for the Signal service library's storage service key (32 bytes, from the account's master key).
package org.whispersystems.signalservice.api.storage;

public record StorageKey(byte[] key) {

    public byte[] serialize() {
        return key;
    }
}
