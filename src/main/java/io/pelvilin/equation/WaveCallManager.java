/*
 * Records calls in CallData and tracks one pending incoming call that can be accepted or ignored.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.call.CallData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.UserService;
import java.util.List;

public class WaveCallManager {

    private final CallData callData;
    // the incoming call waiting to be accepted or ignored; only call signalling would set it
    private Call pending;

    public WaveCallManager(EquationManager waveManager, CallData callData, UserService userService,
            SignalBridge signalBridge) {
        this.callData = callData;
    }

    /**
     * Ignoring ends the pending call's stored record and then clears it; with no pending call,
     * nothing happens. This method and acceptCall hold the instance lock, so they never race over
     * the field.
     */
    public synchronized void ignoreCall() {
        if (pending != null) {
            hangupCall(pending);
            pending = null;
        }
    }

    public void hangupCall(Call call) {
        callData.end(call.getId(), System.currentTimeMillis());
    }

    public synchronized void acceptCall() {
        // Accepting only clears the pending call; its record is not ended.
        pending = null;
    }

    public List<CallRecord> getAllCalls() {
        return callData.findAll();
    }

    public void enableVideoCall(Call call, boolean enable) {
        call.setVideo(enable);
        callData.setVideo(call.getId(), enable);
    }

    public Call startOutgoingCall(RecipientKey recipientKey, boolean video) {
        // The returned call carries the id that CallData assigns to the new row, which is stamped
        // with the current time.
        return new Call(callData.create(recipientKey, true, video, System.currentTimeMillis()), recipientKey, video);
    }
}
