/*
 * Typed recipient id whose serialized form is the decimal id; for example, 42 gives "42".
 */
package io.pelvilin.clientdata.recipient;

public record RecipientKey(long id) {
    public String serialize() {
        return String.valueOf(id);
    }
}
