// Stand-in for the Signal service library's per-account protocol store.
package org.whispersystems.signalservice.api;

import org.signal.libsignal.protocol.state.SignalProtocolStore;

public interface SignalServiceAccountDataStore extends SignalProtocolStore {
}
