/*
 * One recipient's receipt for one message, as written and read by ReceiptData.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record ReceiptDbRecord(MessageKey messageKey, RecipientKey recipientKey, ReceiptType type, long timestamp) {
}
