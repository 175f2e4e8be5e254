package io.pelvilin.clientdata.keyvalue;

/** The account settings that the account record carries. */
public record Preferences(boolean readReceipts, boolean typingIndicators) {
}
