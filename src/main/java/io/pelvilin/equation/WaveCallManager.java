package io.pelvilin.equation;

import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserService;
import java.util.List;

/** Calls (a later issue). */
public class WaveCallManager {

    public WaveCallManager(EquationManager waveManager, CallData callData, UserService userService,
            SignalBridge signalBridge) {
    }

    public void ignoreCall() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void hangupCall(Call call) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void acceptCall() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public List<CallRecord> getAllCalls() {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public void enableVideoCall(Call call, boolean enable) {
        throw new UnsupportedOperationException("Not implemented yet");
    }

    public Call startOutgoingCall(RecipientKey recipientKey, boolean video) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
