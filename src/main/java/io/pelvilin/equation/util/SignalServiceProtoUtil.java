/*
 * Returns true only when a data message carries a group-v2 context that includes a master key.
 */
package io.pelvilin.equation.util;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public final class SignalServiceProtoUtil {
    private SignalServiceProtoUtil() {
    }

    public static boolean hasGroupContext(SignalServiceProtos.DataMessage dataMessage) {
        return dataMessage.hasGroupV2() && dataMessage.getGroupV2().hasMasterKey();
    }
}
