/*
 * Carries one attachment row: its key, the owning message key, the parsed pointer and the local
 * path.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public record AttachmentRecord(AttachmentKey key, MessageKey messageKey,
        SignalServiceProtos.AttachmentPointer pointer, String path) {
}
