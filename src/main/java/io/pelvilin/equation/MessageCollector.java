/*
 * Deletes messages whose expiry time has passed and reports each deletion to the messaging client.
 * start schedules a sweep every second, and trigger requests an immediate one. Both run on the
 * same single daemon thread, so sweeps never overlap and the thread does not keep the JVM alive.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MessageCollector {
    private static final Logger LOG = Logger.getLogger(MessageCollector.class.getName());

    private final MessagingClient messagingClient;
    private final MessageData messageData;
    private final Function<MessageDbRecord, MessageRecord> toMessageRecord;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "MessageCollector");
        t.setDaemon(true);
        return t;
    });

    public MessageCollector(MessagingClient messagingClient, MessageData messageData, StoryService storyService,
            Function<MessageDbRecord, MessageRecord> toMessageRecord) {
        this.messagingClient = messagingClient;
        this.messageData = messageData;
        this.toMessageRecord = toMessageRecord;
    }

    public void start() {
        // The first sweep runs after one second, and each later one runs one second after the
        // previous sweep finishes.
        timer.scheduleWithFixedDelay(this::collect, 1, 1, TimeUnit.SECONDS);
    }

    public void trigger() {
        timer.execute(this::collect);
    }

    private void collect() {
        try {
            for (MessageDbRecord m : messageData.getExpired(System.currentTimeMillis())) {
                // Converted before the row is deleted, so the conversion still sees the stored
                // message.
                MessageRecord record = toMessageRecord.apply(m);
                messageData.delete(m.key());
                if (messagingClient != null) {
                    messagingClient.deletedMessage(record);
                }
            }
        } catch (RuntimeException e) {
            // Catching here keeps the fixed-delay schedule alive, since an exception escaping a
            // scheduled task cancels all of its later runs.
            LOG.log(Level.SEVERE, "Could not collect expired messages", e);
        }
    }
}
