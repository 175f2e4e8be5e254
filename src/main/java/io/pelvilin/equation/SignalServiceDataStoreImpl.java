/*
 * Exposes a WaveStore as the ACI account data store that the Signal service library asks for.
 */
package io.pelvilin.equation;

import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;

public class SignalServiceDataStoreImpl implements SignalServiceDataStore {
    private final WaveStore aci;

    public SignalServiceDataStoreImpl(WaveStore aci, WaveStore pni) {
        this.aci = aci;
    }

    @Override
    public SignalServiceAccountDataStore aci() {
        return aci;
    }
}
