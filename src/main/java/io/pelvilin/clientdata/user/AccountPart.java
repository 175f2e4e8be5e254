/*
 * The account's own recipient key, profile key and profile name, as gathered by
 * UserData.getAccountPart.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record AccountPart(RecipientKey recipientKey, byte[] profileKey, String profileName) {
}
