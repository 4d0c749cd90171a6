// 打印服务器替身(stand-in of the print server): the real one commands printers, so it is not rebuilt.
// TCP on 127.0.0.1, framing as com.rentevik.ygj.MyPrintSock reads it:
//   client -> server: one UTF-8 line = 16-char tag padded with '0' + {'Key':'value',...,}
//                     (Base64 fields: ServerUrl DataBase ShopId MemberCode BillNo ExPara PrinterName)
//   server -> client: "<block>" + 8-char length + 1 space + payload + "</block>", one write per block,
//                     blocks more than 1 s apart (the client polls once a second)
//   payload: 16-char tag padded with spaces + data
// On connect: [PRNLST] the printer names joined by ','.  [PRINT] -> kept as keepDir/print-N.txt,
// answered [MSG]PRINTED.  [PREVIEWB] -> [IMGS] count(16, zero padded) + sizes "n1,n2" + Base64 PNG pages.
// [PRINTF] -> [PRNF] printer text made from the request.  A request it can't read -> [ERR].
// Run: java stubs.PrintServer <port> <keepDir> <printer>...

package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PrintServer extends TcpStandIn {
    static final Pattern FIELD = Pattern.compile("'(\\w+)':'([^']*)'");
    static final List<String> B64 = Arrays.asList("ServerUrl", "DataBase", "ShopId", "MemberCode", "BillNo", "ExPara", "PrinterName");
    static final int PAGES = 2;

    final List<String> printers;

    PrintServer(int port, List<String> printerNames, File keepDir) throws IOException {
        super(port, keepDir);
        printers = printerNames;
    }

    public static PrintServer start(int port, List<String> printerNames, File keepDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        final PrintServer ps = new PrintServer(port, printerNames, keepDir);
        ps.listen();
        return ps;
    }

    void serve(Socket s) {
        long[] last = {0};
        try {
            OutputStream out = s.getOutputStream();
            send(out, last, "[PRNLST]", String.join(",", printers));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] reply = answer(line);
                send(out, last, reply[0], reply[1]);
            }
        } catch (Exception ignored) {
        } finally {
            clients.remove(s);
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    // 一个块一次写出，与上一块相隔 1.1 s 以上
    void send(OutputStream out, long[] last, String tag, String data) throws Exception {
        long wait = last[0] + 1100 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        byte[] payload = (String.format("%-16s", tag) + data).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(("<block>" + String.format("%08d", payload.length) + " ").getBytes(StandardCharsets.US_ASCII));
        b.write(payload);
        b.write("</block>".getBytes(StandardCharsets.US_ASCII));
        out.write(b.toByteArray());
        out.flush();
        last[0] = System.currentTimeMillis();
    }

    String[] answer(String line) {
        try {
            String tag = line.length() > 16 ? line.substring(0, 16).replaceAll("0+$", "") : "";
            String body = line.length() > 16 ? line.substring(16) : "";
            Map<String, String> f = new LinkedHashMap<>();
            Matcher m = FIELD.matcher(body);
            while (m.find()) {
                String v = m.group(2);
                if (B64.contains(m.group(1))) v = new String(Base64.getDecoder().decode(v), StandardCharsets.UTF_8);
                f.put(m.group(1), v);
            }
            if (!body.startsWith("{") || !f.keySet().containsAll(Arrays.asList("PrnFmtID", "MemberCode", "BillNo", "PrinterName"))) {
                return new String[]{"[ERR]", "bad request: " + tag};
            }
            switch (tag) {
                case "[PRINT]":
                    // 打印任务存为 print-N.txt，每行 字段=值(已解 Base64)
                    StringBuilder sb = new StringBuilder();
                    for (Map.Entry<String, String> e : f.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
                    File part = new File(keepDir, "print-" + jobs.incrementAndGet() + ".part");
                    Files.write(part.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
                    Files.move(part.toPath(), new File(keepDir, part.getName().replace(".part", ".txt")).toPath(), StandardCopyOption.ATOMIC_MOVE);
                    return new String[]{"[MSG]", "PRINTED"};
                case "[PREVIEWB]":
                    return new String[]{"[IMGS]", pages(f)};
                case "[PRINTF]":
                    return new String[]{"[PRNF]", "Format: " + f.get("PrnFmtID") + " " + f.get("MemberCode") + "\r\nBill: " + f.get("BillNo")
                            + "\r\nPrinter: " + f.get("PrinterName") + "\r\n\f"};
                default:
                    return new String[]{"[ERR]", "unknown request: " + tag};
            }
        } catch (Exception e) {
            return new String[]{"[ERR]", "bad request: " + e.getMessage()};
        }
    }

    // 每页一张 PNG，画上请求里的格式、单号、打印机
    static String pages(Map<String, String> f) throws IOException {
        List<String> sizes = new ArrayList<>();
        StringBuilder imgs = new StringBuilder();
        for (int p = 1; p <= PAGES; p++) {
            BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 240, 320);
            g.setColor(Color.BLACK);
            g.drawRect(4, 4, 231, 311);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
            g.drawString("Format " + f.get("PrnFmtID") + " " + f.get("MemberCode"), 12, 30);
            g.drawString("Bill " + f.get("BillNo"), 12, 54);
            g.drawString("Printer " + f.get("PrinterName"), 12, 78);
            g.drawString("Page " + p + "/" + PAGES, 12, 300);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            String b64 = Base64.getEncoder().encodeToString(png.toByteArray());
            sizes.add("" + b64.length());
            imgs.append(b64);
        }
        String list = String.join(",", sizes);
        return String.format("%016d", list.length()) + list + imgs;
    }

    public static void main(String[] args) throws Exception {
        PrintServer ps = start(Integer.parseInt(args[0]), Arrays.asList(args).subList(2, args.length), new File(args[1]));
        System.out.println("PrintServer on 127.0.0.1:" + ps.getPort());
        Thread.currentThread().join();
    }
}
