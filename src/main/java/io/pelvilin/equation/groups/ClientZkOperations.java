package io.pelvilin.equation.groups;

import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.signal.SignalBridge;
import java.util.Base64;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.ServerPublicParams;

public record ClientZkOperations(ServerPublicParams serverPublicParams) {
    public static ClientZkOperations create(NetworkConfiguration configuration) {
        try {
            return new ClientZkOperations(new ServerPublicParams(Base64.getDecoder().decode(SignalBridge.ZKGROUP_SERVER_PUBLIC_PARAMS)));
        } catch (InvalidInputException e) {
            throw new IllegalStateException("Invalid zkgroup server public params", e);
        }
    }
}
