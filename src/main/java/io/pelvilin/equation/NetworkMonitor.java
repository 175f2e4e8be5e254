/*
 * Holds the current network status and notifies registered listeners on the thread that changes
 * it.
 */
package io.pelvilin.equation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class NetworkMonitor {
    public volatile boolean networkStatus = true;
    private final List<Consumer<Boolean>> listeners = new CopyOnWriteArrayList<>();

    public boolean addNetworkListener(Consumer<Boolean> listener) {
        return listeners.add(listener);
    }

    public void removeNetworkListener(Consumer<Boolean> listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run only on a real change and while the lock is held, so notifications for
     * successive changes never interleave. The status starts true, so a first call with true
     * notifies nobody.
     */
    public synchronized void setNetworkStatus(boolean status) {
        if (status != networkStatus) {
            networkStatus = status;
            listeners.forEach(l -> l.accept(status));
        }
    }
}
