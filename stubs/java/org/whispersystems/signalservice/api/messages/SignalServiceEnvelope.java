// Stand-in for the Signal service library's received envelope: only the members this project calls.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public record SignalServiceEnvelope(Envelope envelope, long serverDeliveredTimestamp) {
    public Envelope getEnvelope() { return envelope; }
    public long getServerDeliveredTimestamp() { return serverDeliveredTimestamp; }
    public byte[] getContent() { return envelope.getContent().toByteArray(); }
    public long getTimestamp() { return envelope.getTimestamp(); }
    public int getType() { return envelope.getType().getNumber(); }
    public String getSourceIdentifier() { return envelope.getSourceServiceId(); }
    public String getSourceUuid() { return envelope.getSourceServiceId(); }
    public boolean isReceipt() { return envelope.getType() == Envelope.Type.RECEIPT; }
}
