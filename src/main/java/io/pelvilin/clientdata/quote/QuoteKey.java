package io.pelvilin.clientdata.quote;

public record QuoteKey(long id) {

    /** A key for a quote that is not stored yet. */
    public QuoteKey() {
        this(0);
    }
}
