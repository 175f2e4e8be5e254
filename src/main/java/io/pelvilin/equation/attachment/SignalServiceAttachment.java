package io.pelvilin.equation.attachment;

public abstract class SignalServiceAttachment {
    public boolean isStream() {
        return this instanceof SignalServiceAttachmentStream;
    }

    public SignalServiceAttachmentStream asStream() {
        return (SignalServiceAttachmentStream) this;
    }

    public SignalServiceAttachmentPointer asPointer() {
        return (SignalServiceAttachmentPointer) this;
    }
}
