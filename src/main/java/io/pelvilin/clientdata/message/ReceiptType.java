/*
 * Receipt progress states. Each v equals its constant's ordinal, and the ordinal is what the data
 * classes store.
 */
package io.pelvilin.clientdata.message;

public enum ReceiptType {
    NONE(0), SENT(1), DELIVERED(2), READ(3), VIEWED(4);

    private final int v;

    ReceiptType(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }
}
