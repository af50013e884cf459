/*
 * Stands in for the fuel-station controller for runs and tests: a TCP server on 127.0.0.1 that
 * speaks the device protocol, as the app reads it, through one shared DeviceCore, so
 * the tables live as long as the process, not a connection.
 */
package ru.fensalin.caliber.stub;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class DeviceStandIn implements Closeable {
    private final ServerSocket server;
    private final DeviceCore core = new DeviceCore();
    private volatile Socket client;

    private DeviceStandIn(ServerSocket server) {
        this.server = server;
    }

    /** Binds 127.0.0.1:port (0 = a free port) and serves clients one at a time on a daemon thread. */
    public static DeviceStandIn start(int port) throws IOException {
        DeviceStandIn d = new DeviceStandIn(new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1")));
        Thread t = new Thread(d::run, "device-stand-in");
        t.setDaemon(true);
        t.start();
        return d;
    }

    private void run() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                client = s;
                s.setTcpNoDelay(true);
                core.serve(s.getInputStream(), s.getOutputStream());
            } catch (IOException e) {
                // the client dropped the link, or close() was called: the loop decides
            }
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public DeviceCore getCore() {
        return core;
    }

    /** Stops serving and drops the live link at once (reset), as a device that goes away. */
    @Override
    public void close() {
        try {
            server.close();
            if (client != null) {
                client.setSoLinger(true, 0);
                client.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceStandIn d = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Device stand-in listening on 127.0.0.1:" + d.getPort());
        Thread.currentThread().join();
    }
}
