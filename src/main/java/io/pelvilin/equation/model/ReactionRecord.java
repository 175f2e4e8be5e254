package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

public record ReactionRecord(MessageKey messageKey, RecipientKey author, String emoji, long timestamp) {
}
