/*
 * One quote row. quotedMessageKey is null when quoted_id is NULL, and Type lists the names the
 * type column may hold.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

public record QuoteRecord(QuoteKey key, MessageKey messageKey, MessageKey quotedMessageKey, String text,
        List<BodyRange> bodyRanges, Type type) {
    public enum Type {
        NORMAL
    }
}
