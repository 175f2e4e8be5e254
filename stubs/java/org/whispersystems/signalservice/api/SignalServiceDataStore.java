// Stand-in for the Signal service library's store of all identities of an account.
package org.whispersystems.signalservice.api;

public interface SignalServiceDataStore {
    SignalServiceAccountDataStore aci();
}
