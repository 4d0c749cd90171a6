// 网络打印机替身(stand-in of a network printer, raw TCP like port 9100), as com.rentevik.ygj.MyPrinterSock
// uses it: the app connects, writes the job's bytes and closes; nothing is answered.
// Every connection that brings bytes is kept unchanged as keepDir/job-N.prn (written when the app closes).
// Run: java stubs.NetPrinter <port> <keepDir>

package stubs;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class NetPrinter extends TcpStandIn {

    NetPrinter(int port, File keepDir) throws IOException {
        super(port, keepDir);
    }

    public static NetPrinter start(int port, File keepDir) throws IOException {
        final NetPrinter np = new NetPrinter(port, keepDir);
        np.listen();
        return np;
    }

    // 读到对方关闭为止，整个作业一次写入文件
    void serve(Socket s) {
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
