/*
 * Takes the manager and the message data at construction but defines no fields or methods.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;

public class StoryService {
    public StoryService(EquationManager waveManager, MessageData messageData) {
    }
}
