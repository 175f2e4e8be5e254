package io.pelvilin.equation;

import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;

public class SignalServiceDataStoreImpl implements SignalServiceDataStore {
    private final WaveStore aci;
    private final WaveStore pni;

    public SignalServiceDataStoreImpl(WaveStore aci, WaveStore pni) {
        this.aci = aci;
        this.pni = pni;
    }

    @Override
    public SignalServiceAccountDataStore aci() {
        return aci;
    }

    public SignalServiceAccountDataStore pni() {
        return pni;
    }
}
