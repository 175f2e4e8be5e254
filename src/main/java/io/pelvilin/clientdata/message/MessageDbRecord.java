/*
 * Immutable copy of one message row as built by MessageData's mapper. senderKey and
 * originalMessageKey are null when their columns are NULL.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, String body,
        List<BodyRange> bodyRanges, long dateSent, long dateReceived, ReceiptType receiptType, long receiptTimestamp,
        int expiresIn, long expireStarted, StoryType storyType, String infoMessage, boolean read, boolean viewOnce,
        int flags, MessageKey originalMessageKey) {
}
