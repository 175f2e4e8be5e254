package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;

/** The part of our own user row that the account is filled from. */
public record AccountPart(RecipientKey recipientKey, byte[] profileKey, String profileName) {
}
