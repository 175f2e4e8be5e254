/*
 * Maps grp rows to GroupRecord values, each with its recipient and member list. Groups can be
 * found by key, recipient, master key bytes or group identifier. createOrUpdate registers groups
 * from storage records and holds the Db monitor across its lookup and inserts, so no other call
 * through that Db interleaves. updateWithAvatar refreshes the title and avatar from decrypted
 * group state, then rewrites the group_member rows from the current member list.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.Db;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.clientdata.user.UserData;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;

public class GroupData {
    private final Db db;
    private final RecipientData recipientData;
    private final ChannelData channelData;
    private final Db.Row<GroupRecord> row;

    public GroupData(Db db, RecipientData recipientData, ChannelData channelData) {
        this.db = db;
        this.recipientData = recipientData;
        this.channelData = channelData;
        // Each mapped row runs two nested queries on the same thread: the recipient lookup and the
        // member list. The recipient must resolve, because its expireMessages value becomes the
        // disappearing timer.
        this.row = rs -> {
            var recipient = recipientData.findByKey(new RecipientKey(rs.getLong("recipient_id")));
            return new GroupRecord(new GroupKey(rs.getLong("id")), recipient, rs.getBytes("master_key"),
                    rs.getString("title"), UUID.fromString(rs.getString("distribution_id")), recipient.expireMessages(),
                    rs.getString("avatar_path"), db.list("SELECT user_id FROM group_member WHERE group_id = ?",
                            m -> new MembershipRecord(new UserKey(m.getLong(1))), rs.getLong("id")));
        };
    }

    public List<GroupRecord> findAll() throws SQLException {
        // This uses select, so SQL errors arrive as a checked SQLException.
        return db.select("SELECT * FROM grp ORDER BY id", row);
    }

    public GroupRecord findByKey(GroupKey key) {
        return db.one("SELECT * FROM grp WHERE id = ?", row, key.id());
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey key) {
        return db.one("SELECT * FROM grp WHERE recipient_id = ?", row, key.id());
    }

    public Optional<GroupRecord> getGroupByMasterKeyBytes(byte[] masterKey) {
        return Optional.ofNullable(db.one("SELECT * FROM grp WHERE master_key = ?", row, masterKey));
    }

    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier id) {
        return Optional.ofNullable(db.one("SELECT * FROM grp WHERE group_identifier = ?", row, id.serialize()));
    }

    /**
     * When the master key is already stored, only that group's storage id is updated and its
     * existing key is returned. Otherwise a recipient, its channel and the grp row are created.
     */
    public GroupKey createOrUpdate(StorageId storageId, GroupV2Record record) {
        byte[] masterKey = record.getMasterKey().toByteArray();
        // Db methods synchronize on the Db object, so locking it here keeps the lookup and the
        // three inserts together. Two callers with the same master key therefore cannot both miss
        // the lookup and both insert.
        synchronized (db) {
            GroupRecord group = getGroupByMasterKeyBytes(masterKey).orElse(null);
            if (group != null) {
                recipientData.setStorageId(group.recipient().key(), storageId.getRaw());
                return group.key();
            }
            RecipientKey recipient = recipientData.create(true, storageId.getRaw());
            channelData.create(recipient);
            // A temporary GroupRecord with only the master key bytes set serves just to derive the
            // group identifier; none of its other fields are read.
            GroupIdentifier id = new GroupRecord(null, null, masterKey, null, null, 0, null, null).getGroupIdentifier();
            // Each created group gets a fresh random UUID as its distribution id.
            return new GroupKey(db.insert("INSERT INTO grp (recipient_id, master_key, group_identifier, distribution_id)"
                    + " VALUES (?, ?, ?, ?)", recipient.id(), masterKey, id.serialize(), UUID.randomUUID().toString()));
        }
    }

    public void updateWithAvatar(GroupMasterKey masterKey, DecryptedGroup group, String avatarPath) {
        db.update("UPDATE grp SET title = ?, avatar_path = ? WHERE master_key = ?", group.getTitle(), avatarPath,
                masterKey.serialize());
        // If no group has this master key, the update matched nothing and orElseThrow throws
        // NoSuchElementException.
        long id = getGroupByMasterKeyBytes(masterKey.serialize()).orElseThrow().key().id();
        // Members are replaced wholesale: every existing row is deleted, then one row is inserted
        // per current member, so members who left disappear.
        db.update("DELETE FROM group_member WHERE group_id = ?", id);
        UserData users = new UserData(db, recipientData, channelData);
        for (DecryptedMember m : group.getMembersList()) {
            // The ACI bytes are read as two big-endian longs, so they must hold at least 16 bytes.
            // Arguments evaluate left to right, so bytes 0 to 7 become the UUID's most significant
            // bits and bytes 8 to 15 its least significant bits.
            ByteBuffer aci = m.getAciBytes().asReadOnlyByteBuffer();
            db.insert("INSERT INTO group_member (group_id, user_id) VALUES (?, ?)", id,
                    users.getUserForServiceId(new ServiceId.Aci(new UUID(aci.getLong(), aci.getLong()))).key().id());
        }
    }
}
