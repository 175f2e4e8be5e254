/*
 * Record with no components, so it carries no data.
 */
package io.pelvilin.clientdata.reaction;

public record CreateReactionRequest() {
}
