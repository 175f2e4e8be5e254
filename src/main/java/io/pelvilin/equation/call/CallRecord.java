package io.pelvilin.equation.call;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record CallRecord(long id, RecipientKey recipientKey, boolean outgoing, boolean video, long started, long ended) {
}
