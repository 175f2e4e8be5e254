/*
 * Holds the resolved view of one user. getServiceId prefers the ACI, falls back to the PNI, and is
 * empty when both are null.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public record UserRecord(UserKey key, RecipientRecord recipient, ServiceId.Aci aci, ServiceId.Pni pni, String e164,
        String name, String username, String avatarPath) {
    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(aci != null ? aci : pni);
    }
}
