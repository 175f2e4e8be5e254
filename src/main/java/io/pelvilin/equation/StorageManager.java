/*
 * Writes the local username and username link into the account record held by the Signal storage
 * service.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.keyvalue.AccountStore;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.storage.SignalStorageRecord;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

public class StorageManager {
    private final EquationManager equationManager;

    public StorageManager(EquationManager equationManager) {
        this.equationManager = equationManager;
    }

    /**
     * Reads the manifest. If it lists an account record, that record is loaded so its other fields
     * are kept; otherwise an empty record is used. The username and link are then overlaid and the
     * record gets a new random 16-byte storage id. The new id replaces the old one in the manifest
     * id list, and a single write based on the manifest version read here inserts the new record
     * and deletes the old one.
     */
    public void updateStorageAccount(Account account) throws IOException, InvalidKeyException {
        SignalBridge bridge = equationManager.getSignalBridge();
        AccountManager manager = new AccountManager(bridge.getNetworkConfiguration(), null, bridge.getNetworkAPI());
        StorageKey key = equationManager.getSqliteStorageBean().storage().getStorageKey();
        SignalStorageManifest manifest = manager.getStorageManifest(key);
        Optional<StorageId> old = manifest.getAccountStorageId();
        AccountRecord.Builder record = old.isEmpty() ? AccountRecord.newBuilder()
                : manager.readStorageRecords(key, List.of(old.get())).get(0).getRecord().getAccount().toBuilder();
        AccountStore store = equationManager.getSqliteStorageBean().account();
        // A null username leaves the field as it was loaded.
        Optional.ofNullable(store.getUsername()).ifPresent(record::setUsername);
        UsernameLink link = store.getUsernameLink();
        if (link != null) {
            // Packs the link's server UUID into 16 big-endian bytes, most significant half first;
            // for example, 00000000-0000-0001-0000-000000000002 gives eight bytes ending in 01,
            // then eight ending in 02.
            ByteBuffer serverId = ByteBuffer.allocate(16).putLong(link.getServerId().getMostSignificantBits())
                    .putLong(link.getServerId().getLeastSignificantBits());
            record.setUsernameLink(AccountRecord.UsernameLink.newBuilder().setEntropy(ByteString.copyFrom(link.getEntropy()))
                    .setServerId(ByteString.copyFrom(serverId.array())).setColor(link.getColor()));
        }
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StorageId id = new StorageId(StorageId.ACCOUNT, raw);
        List<StorageId> ids = new ArrayList<>(manifest.getStorageIds());
        old.ifPresent(ids::remove);
        ids.add(id);
        bridge.getNetworkAPI().call("PUT", "/v1/storage", AccountManager.writeOperation(key, manifest.getVersion(), ids,
                List.of(new SignalStorageRecord(id, StorageRecord.newBuilder().setAccount(record).build())), old.stream().toList()).toByteArray());
    }
}
