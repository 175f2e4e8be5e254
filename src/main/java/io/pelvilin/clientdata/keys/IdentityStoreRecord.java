/*
 * An address name paired with its parsed identity key.
 */
package io.pelvilin.clientdata.keys;

import org.signal.libsignal.protocol.IdentityKey;

public record IdentityStoreRecord(String address, IdentityKey identityKey) {
}
