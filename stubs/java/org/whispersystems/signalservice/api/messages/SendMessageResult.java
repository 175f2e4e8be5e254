// Stand-in for the Signal service library's result of a send: only the members this project calls.
package org.whispersystems.signalservice.api.messages;

import org.signal.libsignal.protocol.IdentityKey;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;

public record SendMessageResult(SignalServiceAddress address, boolean success, boolean networkFailure,
        boolean unregisteredFailure, IdentityFailure identityFailure) {
    public record IdentityFailure(IdentityKey identityKey) {
    }

    public static SendMessageResult success(SignalServiceAddress address) {
        return new SendMessageResult(address, true, false, false, null);
    }

    public static SendMessageResult networkFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, true, false, null);
    }

    public static SendMessageResult unregisteredFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, false, true, null);
    }

    public SignalServiceAddress getAddress() { return address; }
    public boolean isSuccess() { return success; }
    public boolean isNetworkFailure() { return networkFailure; }
    public boolean isUnregisteredFailure() { return unregisteredFailure; }
    public IdentityFailure getIdentityFailure() { return identityFailure; }
}
