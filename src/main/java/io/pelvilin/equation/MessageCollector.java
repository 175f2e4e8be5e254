package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import java.util.function.Function;

/** Removes expired messages (expiry handling is a later issue). */
public class MessageCollector {

    public MessageCollector(MessagingClient messagingClient, MessageData messageData, StoryService storyService,
            Function<MessageDbRecord, MessageRecord> toMessageRecord) {
    }

    public void start() {
    }

    public void trigger() {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
