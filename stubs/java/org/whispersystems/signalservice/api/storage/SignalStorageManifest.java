// Stand-in for the Signal service library's storage manifest: only the members this project calls.
package org.whispersystems.signalservice.api.storage;

import java.util.List;
import java.util.Optional;

public record SignalStorageManifest(long version, List<StorageId> storageIds) {
    public long getVersion() { return version; }
    public List<StorageId> getStorageIds() { return storageIds; }

    public Optional<StorageId> getAccountStorageId() {
        return storageIds.stream().filter(id -> id.getType() == StorageId.ACCOUNT).findFirst();
    }
}
