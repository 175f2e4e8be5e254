package io.pelvilin.equation.attachment;

import java.util.Optional;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;

public class SignalServiceAttachmentPointer extends SignalServiceAttachment {
    private final AttachmentPointer pointer;

    public SignalServiceAttachmentPointer(AttachmentPointer pointer) {
        this.pointer = pointer;
    }

    public AttachmentPointer.Builder toAttachmentPointerBuilder() {
        return pointer.toBuilder();
    }

    public Optional<String> getFileName() {
        return pointer.hasFileName() ? Optional.of(pointer.getFileName()) : Optional.empty();
    }
}
