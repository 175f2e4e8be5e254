// Stand-in for the Signal service library's credentials provider: only the members this project calls.
package org.whispersystems.signalservice.api.util;

import org.signal.libsignal.protocol.ServiceId;

public interface CredentialsProvider {
    ServiceId.Aci getAci();

    ServiceId.Pni getPni();

    String getE164();

    int getDeviceId();

    String getPassword();
}
