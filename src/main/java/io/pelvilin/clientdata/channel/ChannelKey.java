/*
 * Wraps a channel table row id as a typed key.
 */
package io.pelvilin.clientdata.channel;

public record ChannelKey(long id) {
}
