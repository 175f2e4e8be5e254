/*
 * One group as read from storage, with helpers that derive libsignal objects from its master key
 * bytes.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

public record GroupRecord(GroupKey key, RecipientRecord recipient, byte[] masterKeyBytes, String title,
        UUID distributionId, int disappearingTimer, String avatarPath, List<MembershipRecord> members) {
    /**
     * Rejected key bytes become an IllegalStateException, so callers need not handle the checked
     * exception.
     */
    public GroupMasterKey getMasterKey() {
        try {
            return new GroupMasterKey(masterKeyBytes);
        } catch (InvalidInputException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Derived anew on every call: master key to secret params, then to public params, then to the
     * identifier.
     */
    public GroupIdentifier getGroupIdentifier() {
        return GroupSecretParams.deriveFromMasterKey(getMasterKey()).getPublicParams().getGroupIdentifier();
    }
}
