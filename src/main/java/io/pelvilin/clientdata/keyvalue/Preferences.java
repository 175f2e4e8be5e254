package io.pelvilin.clientdata.keyvalue;

/**
 * Snapshot of stored preferences; readReceipts defaults to true.
 */
public record Preferences(boolean readReceipts) {
}
