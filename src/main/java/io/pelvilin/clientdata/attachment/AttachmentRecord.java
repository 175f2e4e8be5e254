package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** An attachment of a message: its pointer on the server and its local file, if there is one. */
public record AttachmentRecord(AttachmentKey key, MessageKey messageKey,
        SignalServiceProtos.AttachmentPointer pointer, String path) {
}
