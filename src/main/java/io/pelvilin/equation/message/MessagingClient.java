package io.pelvilin.equation.message;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.user.UserRecord;
import java.io.IOException;
import java.util.List;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;

public interface MessagingClient {
    default void updateAccount(Account account) {
    }

    default void updatedDraft(DraftRecord draft) {
    }

    default void clearedDraft(ChannelKey channelKey) {
    }

    default void gotCanvasUpdate(CanvasDbRecord canvas) {
    }

    default void gotReadUpdate(RecipientKey recipientKey, long lastRead, int unreadCount) {
    }

    default void updateUser(UserRecord user) {
    }

    default void storeLocalManifest(SignalStorageManifest manifest) throws IOException {
    }

    default void updateGroupRecord(GroupRecord group) {
    }

    default void gotReceiptMessage(RecipientKey sender, RecipientKey receiver, int type, List<Long> timestamps,
            long timestamp) {
    }

    default void gotMessageRecord(MessageRecord message) {
    }

    default void deletedMessage(MessageRecord message) {
    }

    default void gotReaction(ReactionRecord reaction, boolean removed) {
    }

    default void gotTypingMessage(RecipientKey sender, RecipientKey channel, boolean started) {
    }
}
