package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;

/** Stories; nothing is called on it yet. */
public class StoryService {

    public StoryService(EquationManager waveManager, MessageData messageData) {
    }
}
