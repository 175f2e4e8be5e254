/*
 * Typed quote row id. The no-argument constructor gives id 0.
 */
package io.pelvilin.clientdata.quote;

public record QuoteKey(long id) {
    public QuoteKey() {
        this(0);
    }
}
