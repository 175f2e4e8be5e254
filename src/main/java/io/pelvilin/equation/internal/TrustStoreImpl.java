package io.pelvilin.equation.internal;

import org.whispersystems.signalservice.api.push.TrustStore;

/** The bundled trust store (resource wwg.jks), which SignalBridge installs as the JVM default. */
public class TrustStoreImpl implements TrustStore {
}
