// Stand-in for the network client library's message pipe: only the members this project calls.
package com.gluonhq.snl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import java.io.IOException;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Logger;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public class NetworkClient {
    private static final Logger LOG = Logger.getLogger(NetworkClient.class.getName());
    private static final long POLL_MILLIS = 300;
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Optional<CredentialsProvider> credentials;
    private final NetworkAPI api;

    private NetworkClient(NetworkMonitor networkMonitor, NetworkConfiguration configuration, Optional<CredentialsProvider> credentials) {
        this.credentials = credentials;
        this.api = new NetworkAPI(credentials, configuration, networkMonitor);
    }

    public static NetworkClient createNetworkClient(NetworkMonitor networkMonitor, NetworkConfiguration configuration,
            NetworkConfiguration.Purpose purpose, Optional<CredentialsProvider> credentials) {
        return new NetworkClient(networkMonitor, configuration, credentials);
    }

    public SignalServiceEnvelope read(int timeout, TimeUnit unit) {
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        while (System.currentTimeMillis() < end) {
            try {
                // without an account (the unidentified pipe, or before registration) there is no queue to read
                if (credentials.map(CredentialsProvider::getAci).isPresent()) {
                    JsonNode m = JSON.readTree(api.call("GET", "/v1/messages", null)).path("messages").path(0);
                    if (!m.isMissingNode()) {
                        api.call("DELETE", "/v1/messages/uuid/" + m.path("guid").asText(), null);
                        return new SignalServiceEnvelope(Envelope.newBuilder()
                                .setType(Envelope.Type.forNumber(m.path("type").asInt()))
                                .setSourceServiceId(m.path("sourceServiceId").asText())
                                .setSourceDevice(m.path("sourceDevice").asInt())
                                .setDestinationServiceId(m.path("destinationServiceId").asText())
                                .setTimestamp(m.path("timestamp").asLong())
                                .setContent(ByteString.copyFrom(Base64.getDecoder().decode(m.path("content").asText()))).build(),
                                System.currentTimeMillis());
                    }
                }
            } catch (IOException e) {
                LOG.info("Could not read messages, will retry: " + e);
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(POLL_MILLIS));
        }
        return null;
    }
}
