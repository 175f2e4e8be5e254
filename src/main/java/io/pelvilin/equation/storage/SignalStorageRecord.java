/*
 * Pairs a storage-service record with its StorageId. getType reads the record kind from the id,
 * while the is-checks ask the record which payload it holds.
 */
package io.pelvilin.equation.storage;

import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

public record SignalStorageRecord(StorageId id, StorageRecord record) {
    public StorageId getId() { return id; }
    public StorageRecord getRecord() { return record; }
    public int getType() { return id.getType(); }
    public boolean isContact() { return record.hasContact(); }
    public boolean isGroupV2() { return record.hasGroupV2(); }
    public boolean isAccount() { return record.hasAccount(); }
}
