/*
 * Typed wrapper for a message row id, used as the key in every message query.
 */
package io.pelvilin.clientdata.message;

public record MessageKey(long id) {
}
