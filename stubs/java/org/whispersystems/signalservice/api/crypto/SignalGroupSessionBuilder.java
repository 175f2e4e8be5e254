// Stand-in for the Signal service library's locked sender-key session builder.
package org.whispersystems.signalservice.api.crypto;

import java.util.concurrent.locks.Lock;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;

public class SignalGroupSessionBuilder {
    private final Lock lock;
    private final GroupSessionBuilder builder;

    public SignalGroupSessionBuilder(Lock lock, GroupSessionBuilder builder) {
        this.lock = lock;
        this.builder = builder;
    }

    public void process(SignalProtocolAddress sender, SenderKeyDistributionMessage message) {
        lock.lock();
        try {
            builder.process(sender, message);
        } finally {
            lock.unlock();
        }
    }
}
