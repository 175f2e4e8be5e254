package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import java.util.List;

public record FullQuoteRecord(MessageKey messageKey, MessageKey quotedMessageKey, String text,
        List<BodyRange> bodyRanges, String authorName) {
    public static FullQuoteRecord fromQuote(QuoteRecord quote, String authorName) {
        return new FullQuoteRecord(quote.messageKey(), quote.quotedMessageKey(), quote.text(), quote.bodyRanges(),
                authorName);
    }
}
