package io.pelvilin.equation.call;

import io.pelvilin.clientdata.recipient.RecipientKey;

/** A call in the call log; ended is 0 while the call goes on. */
public record CallRecord(long id, RecipientKey recipientKey, boolean outgoing, boolean video, long started, long ended) {
}
