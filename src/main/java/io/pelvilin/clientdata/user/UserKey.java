/*
 * Typed id of a user row.
 */
package io.pelvilin.clientdata.user;

public record UserKey(long id) {
}
