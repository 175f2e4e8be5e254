package io.pelvilin.equation.mediaserver;

public class LocalMediaServer {
    public void shutdown() {
    }
}
