/*
 * Runs a loopback TCP listener whose daemon accept loop, started by listen, gives each connection
 * to serve on its own daemon thread; stop closes the listener and tracked sockets.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

// The part the TCP stand-ins (PrintServer, NetPrinter) share: a listener on 127.0.0.1 that serves each
// connection on a thread of its own and keeps what it is given in keepDir.
abstract class TcpStandIn {
    final ServerSocket server;
    final File keepDir;
    final AtomicInteger jobs = new AtomicInteger();
    final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());

    TcpStandIn(int port, File keepDir) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.keepDir = keepDir;
        keepDir.mkdirs();
    }

    abstract void serve(Socket s);

    void listen() {
        Thread t = new Thread(this::acceptLoop, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
            synchronized (clients) {
                for (Socket s : clients) s.close();
            }
        } catch (IOException ignored) {
        }
    }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(() -> serve(s), getClass().getSimpleName() + "-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }
}
