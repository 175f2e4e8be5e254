package io.pelvilin.equation.net;

import org.whispersystems.signalservice.api.push.TrustStore;

public class NetworkConfiguration {
    public enum Purpose {
        SERVICE
    }

    private String serverHost = "https://chat.signal.org";
    private boolean useQuic;

    public NetworkConfiguration(TrustStore trustStore) {
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public void setUseQuic(boolean useQuic) {
        this.useQuic = useQuic;
    }
}
