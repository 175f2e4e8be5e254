package io.pelvilin.equation.proxy;

/** The proxy server that relays the traffic of other clients (preference proxyserver.enabled). */
public class QuicServerTransport {

    public void startProcessing() {
        throw new UnsupportedOperationException("Not implemented yet");
    }
}
