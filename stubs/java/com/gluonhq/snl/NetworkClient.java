// Stand-in for the network client library's message pipe: only the members this project calls.
package com.gluonhq.snl;

import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.net.NetworkConfiguration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/** Opens nothing at creation; the connection to the server is made when messages are read. */
public class NetworkClient {

    private final NetworkMonitor networkMonitor;
    private final NetworkConfiguration configuration;
    private final Optional<CredentialsProvider> credentials;

    private NetworkClient(NetworkMonitor networkMonitor, NetworkConfiguration configuration, Optional<CredentialsProvider> credentials) {
        this.networkMonitor = networkMonitor;
        this.configuration = configuration;
        this.credentials = credentials;
    }

    public static NetworkClient createNetworkClient(NetworkMonitor networkMonitor, NetworkConfiguration configuration,
            NetworkConfiguration.Purpose purpose, Optional<CredentialsProvider> credentials) {
        return new NetworkClient(networkMonitor, configuration, credentials);
    }

    /** Returns the next envelope, or null when the queue on the server is empty. */
    public SignalServiceEnvelope read(int timeout, TimeUnit unit) {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
