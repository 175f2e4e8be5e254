package io.pelvilin.equation.internal;

import org.whispersystems.signalservice.api.push.TrustStore;

public class TrustStoreImpl implements TrustStore {
}
