/*
 * Relays TCP connections from a loopback port to a target host and port read from system
 * properties, copying bytes both ways on daemon threads.
 */
package io.pelvilin.equation.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.logging.Logger;

public class QuicServerTransport {
    private static final Logger LOG = Logger.getLogger(QuicServerTransport.class.getName());

    public void startProcessing() throws IOException {
        URI target = URI.create(System.getProperty("equation.proxy.target"));
        // The default port 0 picks a free port, which the log line reports; only loopback clients
        // can connect.
        ServerSocket server = new ServerSocket(Integer.getInteger("equation.proxy.port", 0), 50, InetAddress.getLoopbackAddress());
        LOG.info("Relaying port " + server.getLocalPort() + " to " + target);
        run(() -> {
            while (true) {
                // Each accepted client gets a new upstream socket and two pump threads; an
                // IOException from accept or from connecting upstream ends this loop and all
                // further accepting.
                Socket client = server.accept();
                Socket upstream = new Socket(target.getHost(), target.getPort());
                run(() -> pump(client, upstream));
                run(() -> pump(upstream, client));
            }
        });
    }

    interface Task {
        void run() throws IOException;
    }

    private static void run(Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ex) {
                LOG.fine("Relay stopped: " + ex);
            }
        }, "proxy-relay");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Copies until end of stream, then shuts down the peer's output so the far side also sees end
     * of stream. The pump that finishes second finds its source's output already shut and closes
     * both sockets. On error both sockets are closed and run logs the exception.
     */
    private static void pump(Socket from, Socket to) throws IOException {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ex) {
            from.close();
            to.close();
            throw ex;
        }
        if (from.isOutputShutdown()) {
            from.close();
            to.close();
        }
    }
}
