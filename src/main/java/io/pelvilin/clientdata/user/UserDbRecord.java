/*
 * A user row. getServiceId prefers the ACI, falls back to the PNI, and is empty when both are
 * null.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public record UserDbRecord(UserKey key, RecipientKey recipientKey, ServiceId.Aci aci, ServiceId.Pni pni, String e164,
        byte[] profileKey, int sealedSenderMode, String profileName, String username) {
    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(aci != null ? aci : pni);
    }
}
