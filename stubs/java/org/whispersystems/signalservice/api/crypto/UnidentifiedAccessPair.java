// Stand-in for the Signal service library's sealed-sender access to a recipient and to our own devices.
package org.whispersystems.signalservice.api.crypto;

import java.util.Optional;

public record UnidentifiedAccessPair(Optional<UnidentifiedAccess> target, Optional<UnidentifiedAccess> self) {
}
