/*
 * Test-mode SignalBridge that replaces registration and sending with local bookkeeping.
 * registerAccount only remembers the number. confirmRegistrationCode then stores it and records
 * the user as verified with the ACI and PNI already in the account store, so the two must be
 * called in that order. Sending marks the stored message SENT and reports a SENT receipt to the
 * message listener; read receipts and listening do nothing.
 */
package io.pelvilin.equation.signal;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.user.UserService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** The bridge of test mode: it never touches the network (server calls go to a closed port and fail). */
public class DummySignalBridge extends SignalBridge {
    private final EquationManager equationManager;
    private String number;

    public DummySignalBridge(EquationManager equationManager, Map<String, Object> config, SignalServiceDataStore rootStore,
            StoryService storyService, UserService userService) {
        super(equationManager, offline(config), rootStore, storyService, userService);
        this.equationManager = equationManager;
    }

    /**
     * Copies the config so the caller's map stays unchanged, and overrides only serverHost.
     */
    private static Map<String, Object> offline(Map<String, Object> config) {
        Map<String, Object> answer = new HashMap<>(config);
        answer.put("serverHost", "http://localhost:0");
        return answer;
    }

    @Override
    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) {
        this.number = number;
        return new RegistrationResponse("Test mode: any code is accepted", 200);
    }

    @Override
    public RegistrationResponse confirmRegistrationCode(String code) {
        // If registerAccount was not called first, number is null and null is what gets stored.
        SqliteStorageBean storage = equationManager.getSqliteStorageBean();
        storage.account().setE164(number);
        storage.getUserData().storePniVerified(storage.account().getAci(), storage.account().getPni(), number);
        return new RegistrationResponse("Registered locally", 200);
    }

    @Override
    public long sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage message, MessageDbRecord record) {
        long timestamp = message.getTimestamp();
        if (record != null) {
            equationManager.getSqliteStorageBean().getMessageData().updateReceiptStatus(record.key(), ReceiptType.SENT, timestamp);
            // The receipt lists the record's dateSent as its only timestamp and uses the message
            // timestamp as the receipt time.
            equationManager.getMessageListener().gotReceiptMessage(null, record.receiverKey(), ReceiptType.SENT.getV(),
                    List.of(record.dateSent()), timestamp);
        }
        return timestamp;
    }

    @Override
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) {
    }

    @Override
    public void startListening() {
    }
}
