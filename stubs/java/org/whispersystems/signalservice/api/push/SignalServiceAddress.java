// Stand-in for the Signal service library's address: only the members this project calls.
package org.whispersystems.signalservice.api.push;

import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;

public record SignalServiceAddress(ServiceId serviceId, String e164) {
    public SignalServiceAddress(ServiceId serviceId) {
        this(serviceId, null);
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public UUID getUuid() {
        return serviceId == null ? null : serviceId.getRawUUID();
    }
}
