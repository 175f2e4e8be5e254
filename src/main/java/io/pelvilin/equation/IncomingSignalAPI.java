/*
 * Declares one callback for an incoming story message, passed with its envelope and the resolved
 * sender record.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.user.UserDbRecord;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public interface IncomingSignalAPI {
    void processStoryMessage(SignalServiceProtos.Envelope envelope, UserDbRecord sender, SignalServiceProtos.StoryMessage msg);
}
