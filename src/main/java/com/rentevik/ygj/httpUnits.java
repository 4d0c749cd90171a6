/*
 * Blocking HTTP client on HttpURLConnection with one process-wide cookie jar. Every request goes
 * through open, which sets timeouts, turns off caching and sends all stored cookies; after the
 * response code is read, keepCookies merges every Set-Cookie into the jar, even for non-200
 * replies. doPost and getBitmap report through a TOuter result, while doGet throws. The cookie
 * methods are synchronized on the class so requests on different worker threads do not interleave
 * jar access.
 */
package com.rentevik.ygj;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP 访问（阻塞，须在工作线程调用）。
 * 服务器回复中的 Cookie 都被保留，并在以后每次请求中带上；登录后的调用不带凭据，服务器靠会话 Cookie 识别用户。
 * 名字含 "session" 的 Cookie（如 ASP.NET_SessionId）的值同时记在 sessionId。
 */
public class httpUnits {
    /**
     * Set by keepCookies; the last matching cookie received wins.
     */
    public static String sessionId = "";
    /**
     * Insertion order keeps the Cookie header in first-received order; a repeated name replaces
     * its value in place.
     */
    private static final Map<String, String> cookies = new LinkedHashMap<String, String>();

    // 表单 POST（UTF-8）：r=true 时 s 为回复正文；失败时 r=false，ErrorInfo 为原因
    public static CommonCls.TOuter doPost(String url, Map<String, String> form) {
        CommonCls.TOuter ret = new CommonCls.TOuter();
        HttpURLConnection conn = null;
        try {
            StringBuilder sb = new StringBuilder();
            if (form != null) {
                // Example: {a: "1 2", b: null} becomes "a=1+2&b=", with a null value sent as
                // empty.
                for (Map.Entry<String, String> e : form.entrySet()) {
                    if (sb.length() > 0) sb.append('&');
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            byte[] data = sb.toString().getBytes("UTF-8");
            conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body length is known up front, so it streams with a fixed Content-Length.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();
            int code = conn.getResponseCode();
            // Cookies are kept before the status check, so an error reply can still update the
            // session.
            keepCookies(conn);
            if (code != HttpURLConnection.HTTP_OK) {
                ret.ErrorInfo = "HTTP " + code;
                return ret;
            }
            // The body is decoded as UTF-8 whatever charset the reply declares.
            ret.s = new String(readAll(conn.getInputStream()), "UTF-8");
            ret.r = true;
        } catch (Exception ex) {
            ret.ErrorInfo = ex.toString();
        } finally {
            // Runs on every path, including the early return for a non-200 code.
            if (conn != null) conn.disconnect();
        }
        return ret;
    }

    // GET：返回回复正文，出错时抛异常
    public static String doGet(String url) throws IOException {
        // If opening fails the exception is thrown before the try, when there is no connection to
        // disconnect.
        HttpURLConnection conn = open(url);
        try {
            int code = conn.getResponseCode();
            keepCookies(conn);
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    // 取网络图片：r=true 时 obj 为 Bitmap
    public static CommonCls.TOuter getBitmap(String url) {
        CommonCls.TOuter ret = new CommonCls.TOuter();
        // A null or empty url returns at once with r false, without a request and without setting
        // ErrorInfo.
        if (url == null || url.equals("")) {
            return ret;
        }
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            int code = conn.getResponseCode();
            keepCookies(conn);
            if (code != HttpURLConnection.HTTP_OK) {
                ret.ErrorInfo = "HTTP " + code;
                return ret;
            }
            byte[] data = readAll(conn.getInputStream());
            // decodeByteArray returns null for data it cannot decode, leaving r false with no
            // ErrorInfo.
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            ret.obj = bmp;
            ret.r = bmp != null;
        } catch (Exception ex) {
            ret.ErrorInfo = ex.toString();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return ret;
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 10 s to connect, 30 s between reads; a timeout ends in ErrorInfo for doPost and
        // getBitmap and in an exception from doGet.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setUseCaches(false);
        // An empty jar sends no Cookie header at all.
        String cookie = cookieHeader();
        if (!cookie.equals("")) {
            conn.setRequestProperty("Cookie", cookie);
        }
        return conn;
    }

    private static synchronized String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            // Example: jar {A: 1, B: 2} gives "A=1; B=2".
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    // 保存回复中的 Set-Cookie（只取 name=value 部分）
    private static synchronized void keepCookies(HttpURLConnection conn) {
        for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) continue;
            for (String c : h.getValue()) {
                // Only name=value is kept and attributes such as path and expiry are dropped.
                // Example: "ASP.NET_SessionId=abc; path=/" stores ASP.NET_SessionId=abc, and
                // because the lowercased name contains "session", sessionId becomes abc.
                String pair = c.split(";", 2)[0];
                int p = pair.indexOf('=');
                // Entries with no '=' or an empty name are skipped.
                if (p <= 0) continue;
                String name = pair.substring(0, p).trim();
                String value = pair.substring(p + 1).trim();
                cookies.put(name, value);
                if (name.toLowerCase().contains("session")) {
                    sessionId = value;
                }
            }
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads in 8 KB chunks until end of stream, then closes the stream.
        while ((n = is.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        is.close();
        return bos.toByteArray();
    }
}
