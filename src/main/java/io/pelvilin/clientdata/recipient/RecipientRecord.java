package io.pelvilin.clientdata.recipient;

/**
 * Recipient row holding its group flag and its message-expiry settings.
 */
public record RecipientRecord(RecipientKey key, boolean isGroup, int expireMessages, int expireTimerVersion) {
}
