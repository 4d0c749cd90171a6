package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

// 网络打印机替身(stand-in of a network printer, raw TCP like port 9100), as com.rentevik.ygj.MyPrinterSock
// uses it: the app connects, writes the job's bytes and closes; nothing is answered.
// Every connection that brings bytes is kept unchanged as keepDir/job-N.prn (written when the app closes).
// Run: java stubs.NetPrinter <port> <keepDir>
public class NetPrinter {
    final ServerSocket server;
    final File keepDir;
    final AtomicInteger jobs = new AtomicInteger();
    final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());

    NetPrinter(int port, File keepDir) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.keepDir = keepDir;
        keepDir.mkdirs();
    }

    public static NetPrinter start(int port, File keepDir) throws IOException {
        final NetPrinter np = new NetPrinter(port, keepDir);
        Thread t = new Thread(np::acceptLoop, "NetPrinter");
        t.setDaemon(true);
        t.start();
        return np;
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
                Thread t = new Thread(() -> keep(s), "NetPrinter-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // 读到对方关闭为止，整个作业一次写入文件
    void keep(Socket s) {
        try {
            byte[] data = s.getInputStream().readAllBytes();
            if (data.length > 0) {
                File part = new File(keepDir, "job-" + jobs.incrementAndGet() + ".part");
                Files.write(part.toPath(), data);
                Files.move(part.toPath(), new File(keepDir, part.getName().replace(".part", ".prn")).toPath(), StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(s);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    public static void main(String[] args) throws Exception {
        NetPrinter np = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("NetPrinter on 127.0.0.1:" + np.getPort());
        Thread.currentThread().join();
    }
}
