/*
 * Builds UserRecord views from stored user rows. Each lookup fetches a UserDbRecord from UserData
 * and hands it to getUserRecordFromDb, which adds the RecipientRecord, a display name and an
 * avatar path.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.badge.BadgeData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.util.AvatarHelper;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public class UserService {
    private final RecipientData recipientData;
    private final UserData userData;
    private final AvatarHelper avatarHelper;

    public UserService(BadgeData badgeData, RecipientData recipientData, UserData userData, AvatarHelper avatarHelper) {
        this.recipientData = recipientData;
        this.userData = userData;
        this.avatarHelper = avatarHelper;
    }

    public UserRecord getUserRecordFromDb(UserDbRecord db) {
        // A missing row gives null rather than a record, so getUserByRecipientKey and
        // getUserByUserKey return null for unknown keys.
        if (db == null) {
            return null;
        }
        // The avatar path is set only when AvatarHelper's file for this recipient exists on disk;
        // otherwise it is null.
        Path avatar = avatarHelper.getAvatarFile(db.recipientKey());
        return new UserRecord(db.key(), recipientData.findByKey(db.recipientKey()), db.aci(), db.pni(), db.e164(),
                getNameForUser(db), db.username(), Files.exists(avatar) ? avatar.toString() : null);
    }

    /**
     * Takes the first non-null of profile name, username and phone number, then the service ID
     * string, which is ACI first and then PNI. For example, a row holding only an ACI yields that
     * ACI's string, and a row with nothing set yields null.
     */
    public String getNameForUser(UserDbRecord db) {
        return db.profileName() != null ? db.profileName() : db.username() != null ? db.username()
                : db.e164() != null ? db.e164() : db.getServiceId().map(ServiceId::toServiceIdString).orElse(null);
    }

    public Optional<UserDbRecord> getDbUserByAci(ServiceId.Aci aci) {
        return Optional.ofNullable(userData.findByAci(aci));
    }

    public Optional<UserRecord> getUserByAci(ServiceId.Aci aci) {
        return getDbUserByAci(aci).map(this::getUserRecordFromDb);
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return getUserRecordFromDb(userData.findByRecipientKey(key));
    }

    public UserRecord getUserByUserKey(UserKey key) {
        return getUserRecordFromDb(userData.findByKey(key));
    }
}
