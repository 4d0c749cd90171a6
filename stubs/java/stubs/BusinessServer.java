// 业务服务器的替身 (stand-in for the business server): HTTP on 127.0.0.1, serves <base>/service/<name>
// and the vendor-site paths the app calls (version check, APK, M_GetYGBinaryImage), from data.json
// and the files beside it (stubs/server). SMS codes go to System.out in place of an SMS gateway.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class BusinessServer {
    private static final String COOKIE = "SessionId";
    private final HttpServer server;
    private final File dir;
    private final JSONObject data;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>(); // sessionId -> 用户
    private final Map<String, String> codes = new ConcurrentHashMap<>();        // "L"/"R"+手机号 -> 验证码
    private final Map<String, String> lastSms = new ConcurrentHashMap<>();      // 手机号 -> 最后发送的验证码
    private final List<String> logs = new CopyOnWriteArrayList<>();              // 写入的系统日志: "用户代码 内容"
    private final Random random = new Random();

    private BusinessServer(int port, File dataDir) throws Exception {
        dir = dataDir;
        data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BusinessServer start(int port, File dataDir) throws Exception {
        return new BusinessServer(port, dataDir);
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** 测试用：最后一次发到该手机号的验证码 (null = 没发过) */
    public String lastSmsCode(String mobile) { return lastSms.get(mobile); }

    /** 测试用：收到的系统日志 (bus_WriteBssLog), 每条 "用户代码 内容" */
    public List<String> logs() { return logs; }

    public static void main(String[] args) throws Exception {
        BusinessServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/server"));
        System.out.println("[BusinessServer] listening on 127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            int i = path.indexOf("/service/");
            if (i >= 0) {
                Map<String, String> f = form(ex);
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, i + 1);
                send(ex, 200, "application/json; charset=utf-8", service(ex, path.substring(i + 9), f, base).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/news/handler.ashx")) {        // 版本检查
                send(ex, 200, "application/json; charset=utf-8", reply(0, "", "" + data.getInt("version")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/myHandler.ashx")) {           // M_GetYGBinaryImage: Contain 为 Base64 文件名, 查询串未编码
                Map<String, String> q = new HashMap<>();
                for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                    String[] p = kv.split("=", 2);
                    q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1].replace("+", "%2B"), "UTF-8").replace(' ', '+') : "");
                }
                String name = new String(Base64.getDecoder().decode(q.get("Contain")), StandardCharsets.UTF_8);
                JSONObject img = image(name, toInt(q.get("MaxWidth")), toInt(q.get("MaxHeight")));
                JSONObject r = img == null ? reply(1, "图片不存在 " + name, "") : reply(0, "", img.toString());
                send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
            } else {                                                  // APK, 头像等文件: 按文件名取旁边的文件
                File file = new File(dir, path.contains("/updatefiles/android/") ? data.getString("apk") : new File(path).getName());
                if (file.isFile()) send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                else send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); } catch (Exception ignored) { }
        }
    }

    private JSONObject service(HttpExchange ex, String name, Map<String, String> f, String base) throws Exception {
        String sid = cookie(ex);
        JSONObject u = sid == null ? null : sessions.get(sid);
        String mobile = f.getOrDefault("mobile", "");
        switch (name) {
            case "sys_ConnectionTest": {
                JSONObject b = find("books", "bookId", f.getOrDefault("bookId", ""));
                return reply(0, "连接成功", new JSONObject().put("bookId", b == null ? "" : b.getString("bookId")).toString());
            }
            case "bus_GetBookList":
                return reply(0, "", data.getJSONArray("books").toString());
            case "sys_GetSysParameters": {
                JSONArray a = data.getJSONObject("sysParameters").optJSONArray(f.getOrDefault("paramCode", ""));
                return a == null ? reply(1, "参数不存在", "") : reply(0, "", a.toString());
            }
            case "bus_login_mbcode":
                if (find("users", "mobile", mobile) == null) return reply(1, "该手机号未注册", "");
                sms("L", mobile);
                return reply(0, "验证码已发送", "");
            case "bus_SendSms_verifCode":
                if (mobile.isEmpty()) return reply(1, "手机号不可为空", "");
                sms("R", mobile);
                return reply(0, "验证码已发送", "");
            case "bus_register": {
                String code = f.getOrDefault("verifCode", "");
                if (!spend("R", mobile, code)) return reply(3, "验证码错误", "");
                if (find("users", "mobile", mobile) == null) {   // 新手机号: 建一个以手机号为代码的用户
                    JSONArray users = data.getJSONArray("users");
                    JSONObject b = find("books", "bookId", f.getOrDefault("bookId", ""));
                    users.put(new JSONObject().put("userId", 1000 + users.length()).put("userCode", mobile).put("password", "")
                            .put("name", mobile).put("mobile", mobile).put("picture", "").put("shopId", 0).put("timeFrom", "00:00").put("timeTo", "24:00")
                            .put("books", new JSONArray().put(b != null ? b.getString("bookId") : data.getJSONArray("books").getJSONObject(0).getString("bookId"))));
                }
                codes.put("L" + mobile, code);  // 注册后登录页直接用同一验证码登录 (Activity_Login.registerDone), 在那里用掉
                System.out.println("[BusinessServer] registered mobile " + mobile);
                return reply(0, "注册成功", "");
            }
            case "bus_login": {
                String userCode = f.getOrDefault("userCode", "");
                JSONObject x;
                if ("1".equals(f.get("styleFlag")) && u != null && u.getString("userCode").equals(userCode)) {
                    x = u;                                     // 会话内重新登录 (CheckLoginThread)
                } else if (!mobile.isEmpty()) {
                    x = find("users", "mobile", mobile);
                    if (x == null) return reply(1, "该手机号未注册", "");
                    if (!spend("L", mobile, f.getOrDefault("verifCode", ""))) return reply(3, "验证码错误", "");
                } else {
                    x = find("users", "userCode", userCode);
                    if (x == null) return reply(1, "用户不存在", "");
                    if (!x.getString("password").equals(f.getOrDefault("userPwd", ""))) return reply(2, "密码错误", "");
                }
                String bookId = f.getOrDefault("bookId", "");
                JSONArray ub = x.getJSONArray("books");
                if (bookId.isEmpty()) bookId = ub.getString(0);
                if (!ub.toString().contains("\"" + bookId + "\"") || find("books", "bookId", bookId) == null) return reply(4, "该用户无此帐套 " + bookId, "");
                if (sid == null) sid = UUID.randomUUID().toString();
                sessions.put(sid, x);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sid + "; Path=/");
                String pic = x.optString("picture");
                return reply(0, "", new JSONObject().put("userId", x.getInt("userId")).put("userCode", x.getString("userCode"))
                        .put("name", x.getString("name")).put("picturePath", pic.isEmpty() ? "" : base + pic)
                        .put("bookId", bookId).put("bookName", find("books", "bookId", bookId).getString("bookName")).put("shopId", x.getInt("shopId")).toString());
            }
            case "bus_UnLogin":
                if (sid != null) sessions.remove(sid);
                return reply(0, "", "");
        }
        if (u == null) return reply(99, "未登录或会话已失效", "");
        switch (name) {
            case "bus_WriteBssLog": {
                String now = LocalTime.now().toString().substring(0, 5), from = u.getString("timeFrom"), to = u.getString("timeTo");
                boolean ok = from.compareTo(to) <= 0 ? now.compareTo(from) >= 0 && now.compareTo(to) < 0 : now.compareTo(from) >= 0 || now.compareTo(to) < 0;
                System.out.println("[BusinessServer] log " + u.getString("userCode") + " style=" + f.get("style") + " action=" + f.get("action")
                        + " " + f.get("content") + " " + f.get("clientInfo"));
                logs.add(u.getString("userCode") + " " + f.get("content"));
                return reply(0, "", new JSONObject().put("ChkTimeFlag", ok ? 0 : 1).toString());
            }
            case "bus_getMaterialInfos": {   // 编码/条码/索引精确匹配, 否则名称或编码包含
                String s = f.getOrDefault("search", "");
                JSONArray all = data.getJSONArray("materials"), hit = new JSONArray(), like = new JSONArray();
                for (int k = 0; k < all.length(); k++) {
                    JSONObject m = all.getJSONObject(k);
                    if (s.equals(m.optString("materialId")) || s.equals(m.optString("materialId2")) || s.equals(m.optString("barCode")) || s.equals(m.optString("materialIndex"))) hit.put(m);
                    else if (!s.isEmpty() && (m.optString("materialName").contains(s) || m.optString("materialId").contains(s))) like.put(m);
                }
                return reply(0, "", (hit.length() > 0 ? hit : like).toString());
            }
            case "bus_getReportfmtItems": {
                JSONArray a = data.getJSONObject("reportfmts").optJSONArray(f.getOrDefault("nodeId", ""));
                return reply(0, "", (a == null ? new JSONArray() : a).toString());
            }
            case "bus_getBtReportfmtItems":
            case "bus_getBtReportfmtContain": {
                JSONArray a = data.getJSONObject("btfmts").optJSONArray(f.getOrDefault("nodeId", "")), r = new JSONArray();
                for (int k = 0; a != null && k < a.length(); k++) {
                    JSONObject t = a.getJSONObject(k);
                    if (name.equals("bus_getBtReportfmtItems")) r.put(new JSONObject().put("memberCode", t.getString("memberCode")).put("memberName", t.getString("memberName")));
                    else if (t.getString("memberCode").equals(f.get("memberCode"))) {
                        StringBuilder sb = new StringBuilder();   // 模板用 \\uXXXX 转成纯 ASCII 再 Base64
                        for (char c : t.getJSONObject("template").toString().toCharArray()) sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
                        r.put(new JSONObject().put("contain", Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.US_ASCII))));
                    }
                }
                if (name.equals("bus_getBtReportfmtContain") && r.length() == 0) return reply(1, "格式不存在", "");
                return reply(0, "", r.toString());
            }
            case "bus_getOrderData": {
                JSONObject b = data.getJSONObject("bills").optJSONObject(f.getOrDefault("billNo", ""));
                return b == null ? reply(1, "单据不存在 " + f.get("billNo"), "") : reply(0, "", b.toString());
            }
            case "bus_getBinaryImage": {
                JSONObject img = image(f.getOrDefault("contain", ""), toInt(f.get("maxWidth")), toInt(f.get("maxHeight")));
                return img == null ? reply(1, "图片不存在", "") : reply(0, "", img.toString());
            }
        }
        return reply(1, "未知的服务 " + name, "");
    }

    private void sms(String kind, String mobile) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(kind + mobile, code);
        lastSms.put(mobile, code);
        System.out.println("[BusinessServer] SMS to " + mobile + ": 验证码 " + code);
    }

    private boolean spend(String kind, String mobile, String code) {
        return !code.isEmpty() && code.equals(codes.get(kind + mobile)) && codes.remove(kind + mobile) != null;
    }

    // data 中某个数组里 key 等于 value 的第一项 (value 为空时没有)
    private JSONObject find(String array, String key, String value) throws Exception {
        JSONArray a = data.getJSONArray(array);
        for (int k = 0; k < a.length() && !value.isEmpty(); k++)
            if (a.getJSONObject(k).getString(key).equals(value)) return a.getJSONObject(k);
        return null;
    }

    // 旁边的图片缩放到所要大小, 转 1 位十六进制 (与 MyBluetoothRpt.pic2Pcx 相同: 每行补足 8 位, 高位在左, 深色为 1)
    private JSONObject image(String name, int w, int h) throws Exception {
        File file = new File(dir, new File(name).getName());
        if (name.isEmpty() || !file.isFile()) return null;
        BufferedImage src = ImageIO.read(file);
        if (w <= 0) w = src.getWidth();
        if (h <= 0) h = src.getHeight();
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        StringBuilder hex = new StringBuilder();
        for (int y = 0; y < h; y++)
            for (int x0 = 0; x0 < w; x0 += 8) {
                int v = 0;
                for (int x = x0; x < x0 + 8; x++) {
                    int p = x < w ? b.getRGB(x, y) : 0, a = p >>> 24;
                    v = (v << 1) | (a != 0 && 255 - (a + (p >> 16 & 255) + (p >> 8 & 255) + (p & 255)) / 4 >= 128 ? 1 : 0);
                }
                hex.append(String.format("%02X", v));
            }
        return new JSONObject().put("Contain", hex.toString()).put("width", w).put("height", h);
    }

    private static JSONObject reply(int status, String message, String returnobj) throws Exception {
        return new JSONObject().put("status", status).put("message", message).put("returnobj", returnobj);
    }

    private static Map<String, String> form(HttpExchange ex) throws Exception {
        Map<String, String> f = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String kv : ((q == null ? "" : q) + "&" + body).split("&")) {
            if (kv.isEmpty()) continue;
            String[] p = kv.split("=", 2);
            f.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        return f;
    }

    private static String cookie(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
            for (String c : h.split(";"))
                if (c.trim().startsWith(COOKIE + "=")) return c.trim().substring(COOKIE.length() + 1);
        return null;
    }

    private static int toInt(String s) {
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
