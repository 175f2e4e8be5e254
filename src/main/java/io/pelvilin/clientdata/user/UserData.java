/*
 * Reads and updates user rows, each tied to a recipient, and merges in data from storage-service
 * contact and account records. getUserForServiceId is the central find-or-create path: when no row
 * matches the ACI or PNI, it creates a recipient, a channel for that recipient, and then the user.
 * The store methods build on this path. Updates that copy in remote data wrap each value in NULLIF
 * and COALESCE, so an empty incoming value keeps the stored one.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;

public class UserData {
    /**
     * The aci and pni columns hold raw UUID strings. Each is wrapped in the matching ServiceId
     * type, or left null when the column is null.
     */
    private static final Db.Row<UserDbRecord> ROW = rs -> new UserDbRecord(new UserKey(rs.getLong("id")),
            new RecipientKey(rs.getLong("recipient_id")), rs.getString("aci") == null ? null
            : new ServiceId.Aci(UUID.fromString(rs.getString("aci"))), rs.getString("pni") == null ? null
            : new ServiceId.Pni(UUID.fromString(rs.getString("pni"))), rs.getString("e164"), rs.getBytes("profile_key"),
            rs.getInt("sealed_sender_mode"), rs.getString("profile_name"), rs.getString("username"));

    private final Db db;
    private final RecipientData recipientData;
    private final ChannelData channelData;

    public UserData(Db db, RecipientData recipientData, ChannelData channelData) {
        this.db = db;
        this.recipientData = recipientData;
        this.channelData = channelData;
    }

    public List<UserDbRecord> findAll() throws SQLException {
        return db.select("SELECT * FROM user ORDER BY id", ROW);
    }

    public UserDbRecord findByKey(UserKey key) {
        return db.one("SELECT * FROM user WHERE id = ?", ROW, key.id());
    }

    public UserDbRecord findByRecipientKey(RecipientKey key) {
        return db.one("SELECT * FROM user WHERE recipient_id = ?", ROW, key.id());
    }

    public UserDbRecord findByAci(ServiceId.Aci aci) {
        return db.one("SELECT * FROM user WHERE aci = ?", ROW, aci.getRawUUID().toString());
    }

    public UserDbRecord getUserForServiceId(ServiceId id) {
        // Any ServiceId that is not an Aci is looked up in the pni column.
        String column = id instanceof ServiceId.Aci ? "aci" : "pni";
        String uuid = id.getRawUUID().toString();
        // Holding the lock on the shared db makes the lookup and the three inserts one step for
        // every call of this method. Two concurrent calls for the same id therefore cannot both
        // create a user.
        synchronized (db) {
            UserDbRecord user = db.one("SELECT * FROM user WHERE " + column + " = ?", ROW, uuid);
            if (user == null) {
                // The recipient and its channel are created before the user row, whose
                // recipient_id points at the new recipient.
                RecipientKey recipient = recipientData.create(false, null);
                channelData.create(recipient);
                // Re-reads the inserted row, so the returned record is built by ROW like any other
                // lookup.
                user = findByKey(new UserKey(db.insert("INSERT INTO user (recipient_id, " + column + ") VALUES (?, ?)",
                        recipient.id(), uuid)));
            }
            return user;
        }
    }

    public AccountPart getAccountPart(ServiceId.Aci aci) {
        // Needs an existing user for the ACI, because the result of findByAci is used directly.
        UserDbRecord me = findByAci(aci);
        return new AccountPart(me.recipientKey(), me.profileKey(), me.profileName());
    }

    public UserKey storePniVerified(ServiceId.Aci aci, ServiceId.Pni pni, String e164) {
        // Creates the user for the ACI if it is missing, then records the verified PNI and phone
        // number on that row.
        UserKey key = getUserForServiceId(aci).key();
        db.update("UPDATE user SET pni = ?, e164 = ? WHERE id = ?", pni.getRawUUID().toString(), e164, key.id());
        return key;
    }

    public void setProfileKey(UserKey key, ProfileKey profileKey) {
        db.update("UPDATE user SET profile_key = ? WHERE id = ?", profileKey.serialize(), key.id());
    }

    public void storeProfile(UserKey key, ProfileKey profileKey, String name, int sealedSenderMode) {
        db.update("UPDATE user SET profile_key = ?, profile_name = ?, sealed_sender_mode = ? WHERE id = ?",
                profileKey.serialize(), name, sealedSenderMode, key.id());
    }

    public UserKey storeContactRecord(StorageId storageId, ContactRecord c) {
        UserDbRecord user = getUserForServiceId(new ServiceId.Aci(UUID.fromString(c.getAci())));
        // NULLIF turns an empty PNI or phone string, or an empty profile-key byte array, into
        // NULL, so COALESCE keeps the current value. The PNI: prefix is removed to match the raw
        // UUID form stored in the pni column.
        db.update("UPDATE user SET pni = COALESCE(NULLIF(?, ''), pni), e164 = COALESCE(NULLIF(?, ''), e164),"
                + " profile_key = COALESCE(NULLIF(?, x''), profile_key) WHERE id = ?", c.getPni().replace("PNI:", ""),
                c.getE164(), c.getProfileKey().toByteArray(), user.key().id());
        // The storage id is stored on the recipient rather than the user row, and the recipient is
        // what RecipientData's storage-id listings read.
        recipientData.setStorageId(user.recipientKey(), storageId.getRaw());
        return user.key();
    }

    public void storeAccountRecord(StorageId storageId, ServiceId.Aci aci, AccountRecord record) {
        UserDbRecord me = getUserForServiceId(aci);
        // An empty profile key in the account record leaves the stored key unchanged.
        db.update("UPDATE user SET profile_key = COALESCE(NULLIF(?, x''), profile_key) WHERE id = ?",
                record.getProfileKey().toByteArray(), me.key().id());
        recipientData.setStorageId(me.recipientKey(), storageId.getRaw());
    }
}
