// Stand-in for the Signal service library's decryption result: only the members this project calls.
package org.whispersystems.signalservice.api.crypto;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public record SignalServiceCipherResult(SignalServiceProtos.Content content, EnvelopeMetadata metadata) {
    public SignalServiceProtos.Content getContent() { return content; }
    public EnvelopeMetadata getMetadata() { return metadata; }
}
