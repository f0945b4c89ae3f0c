/*
 * Stand-in for the app's own server, which can't be had here. It serves the
 * JSON API the app calls (/api/login, /api/login_muuss, /api/update,
 * /api/download, /api/feedback) and the downloadable files under /files/.
 * Data lives in the data folder (default stubs/server/data): accounts.json,
 * update.json and files/. Sessions and download counts are kept in memory;
 * feedback reports are written to a temp directory (getStateDir()).
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final Pattern MAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-$");

    private final File dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, DayCount> downloads = new HashMap<>();
    private final AtomicInteger feedbackCounter = new AtomicInteger();

    private HttpServer server;
    private ExecutorService executor;
    private File stateDir;
    private int port;

    private static final class DayCount {
        LocalDate day;
        int count;
    }

    public StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public File getStateDir() {
        return stateDir;
    }

    public void start(int port) throws IOException {
        stateDir = Files.createTempDirectory("stubserver").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (Exception e) {
                    try {
                        sendJson(ex, 500, reply("500", "服务器内部错误"));
                    } catch (IOException ignored) {
                        // response already started or client gone
                    }
                } finally {
                    ex.close();
                }
            }
        });
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            try {
                executor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            executor = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18735;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server/data");
        StubServer s = new StubServer(dir);
        s.start(port);
        System.out.println("StubServer on http://127.0.0.1:" + port + " data=" + dir.getAbsolutePath()
                + " state=" + s.getStateDir());
    }

    private void dispatch(HttpExchange ex) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(method) && path.startsWith("/files/")) {
            serveFile(ex, path.substring("/files/".length()));
            return;
        }
        if ("POST".equals(method)) {
            if (path.equals("/api/login")) {
                sendJson(ex, 200, login(readForm(ex)));
                return;
            } else if (path.equals("/api/login_muuss")) {
                sendJson(ex, 200, loginMuuss(readForm(ex)));
                return;
            } else if (path.equals("/api/update")) {
                sendJson(ex, 200, update(readForm(ex), host(ex)));
                return;
            } else if (path.equals("/api/download")) {
                Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
                sendJson(ex, 200, download(readForm(ex), query.get("filepath"), host(ex)));
                return;
            } else if (path.equals("/api/feedback")) {
                sendJson(ex, 200, feedback(readForm(ex)));
                return;
            }
        }
        sendJson(ex, 404, reply("404", "接口不存在"));
    }

    private JSONObject login(Map<String, String> form) throws IOException, JSONException {
        String email = form.get("email");
        String password = form.get("password");
        if (isBlank(email) || isBlank(password)) {
            return reply("1", "邮箱和密码不能为空");
        }
        JSONObject account = findAccount("email", email.trim());
        if (account == null || !password.equals(account.optString("password"))) {
            return reply("2", "邮箱或密码错误");
        }
        String token = newToken();
        sessions.put(account.getString("id"), token);
        JSONObject r = reply("0", "登录成功");
        r.put("user_info", userInfo(account, token));
        return r;
    }

    private JSONObject loginMuuss(Map<String, String> form) throws IOException, JSONException {
        JSONObject account = sessionAccount(form);
        if (account == null) {
            return reply("201", "登录已失效，请重新登录");
        }
        JSONObject r = reply("0", "登录成功");
        r.put("user_info", userInfo(account, form.get("muuss")));
        return r;
    }

    private JSONObject update(Map<String, String> form, String host) throws IOException, JSONException {
        String version = form.get("version");
        if (isBlank(version)) {
            return reply("1", "缺少版本号");
        }
        JSONObject latest = new JSONObject(readText(new File(dataDir, "update.json")));
        if (compareVersions(version.trim(), latest.getString("ver")) >= 0) {
            return reply("0", "当前已是最新版本");
        }
        JSONObject r = reply("203", "发现新版本");
        r.put("summary", latest.getString("summary"));
        r.put("ver", latest.getString("ver"));
        r.put("date", latest.getString("date"));
        r.put("important", latest.getString("important"));
        r.put("link", "http://" + host + "/files/" + encodePath(latest.getString("file")));
        return r;
    }

    private JSONObject download(Map<String, String> form, String filepath, String host)
            throws IOException, JSONException {
        JSONObject account = sessionAccount(form);
        if (account == null) {
            return reply("202", "登录已失效，请重新登录");
        }
        String uid = account.getString("id");
        int limit = account.optInt("daily_limit", 0);
        LocalDate today = LocalDate.now();
        Path file;
        synchronized (downloads) {
            DayCount dc = downloads.get(uid);
            if (dc == null || !today.equals(dc.day)) {
                dc = new DayCount();
                dc.day = today;
                downloads.put(uid, dc);
            }
            if (dc.count >= limit) {
                return reply("203", "今日下载次数已达上限");
            }
            file = resolveFile(filepath);
            if (file == null) {
                return reply("404", "文件不存在");
            }
            dc.count++;
        }
        String rel = filesRoot().relativize(file).toString().replace(File.separatorChar, '/');
        JSONObject r = reply("0", "获取下载地址成功");
        r.put("url", "http://" + host + "/files/" + encodePath(rel));
        return r;
    }

    private JSONObject feedback(Map<String, String> form) throws IOException, JSONException {
        String msg = form.get("Msg");
        String mail = form.get("Mail");
        if (isBlank(msg)) {
            return reply("1", "反馈内容不能为空");
        }
        if (mail == null || !MAIL.matcher(mail.trim()).matches()) {
            return reply("1", "邮箱格式不正确");
        }
        JSONObject report = new JSONObject();
        for (Map.Entry<String, String> e : form.entrySet()) {
            report.put(e.getKey(), e.getValue());
        }
        String name = "feedback-" + System.currentTimeMillis() + "-" + feedbackCounter.incrementAndGet() + ".json";
        Files.write(new File(stateDir, name).toPath(), report.toString(2).getBytes(StandardCharsets.UTF_8));
        return reply("0", "反馈已提交，感谢您的反馈");
    }

    private void serveFile(HttpExchange ex, String relPath) throws IOException {
        Path file = resolveFile(relPath);
        if (file == null) {
            sendJson(ex, 404, reply("404", "文件不存在"));
            return;
        }
        long length = Files.size(file);
        long start = 0;
        int status = 200;
        Headers headers = ex.getResponseHeaders();
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches()) {
                try {
                    start = Long.parseLong(m.group(1));
                } catch (NumberFormatException e) {
                    start = length;
                }
                if (start >= length) {
                    headers.set("Content-Range", "bytes */" + length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                headers.set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
        }
        headers.set("Content-Type", "application/octet-stream");
        headers.set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r");
             OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    // Returns the regular file inside files/ named by relPath, or null if missing or outside.
    private Path resolveFile(String relPath) throws IOException {
        if (relPath == null) {
            return null;
        }
        String rel = relPath.replace('\\', '/');
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        if (rel.isEmpty() || rel.indexOf('\0') >= 0) {
            return null;
        }
        Path root = filesRoot();
        Path p;
        try {
            p = root.resolve(rel).normalize();
        } catch (RuntimeException e) {
            return null;
        }
        if (!p.startsWith(root) || !Files.isRegularFile(p)) {
            return null;
        }
        Path real = p.toRealPath();
        if (!real.startsWith(root.toRealPath())) {
            return null;
        }
        return p;
    }

    private Path filesRoot() {
        return new File(dataDir, "files").toPath().toAbsolutePath().normalize();
    }

    private JSONObject sessionAccount(Map<String, String> form) throws IOException, JSONException {
        String uid = form.get("uid");
        String muuss = form.get("muuss");
        if (isBlank(uid) || isBlank(muuss)) {
            return null;
        }
        String current = sessions.get(uid);
        if (current == null || !current.equals(muuss)) {
            return null;
        }
        return findAccount("id", uid);
    }

    private JSONObject findAccount(String field, String value) throws IOException, JSONException {
        JSONArray accounts = new JSONArray(readText(new File(dataDir, "accounts.json")));
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            String v = a.optString(field);
            if ("email".equals(field) ? v.equalsIgnoreCase(value) : v.equals(value)) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject userInfo(JSONObject account, String token) throws JSONException {
        JSONObject u = new JSONObject();
        u.put("id", account.optString("id"));
        u.put("name", account.optString("name"));
        u.put("email", account.optString("email"));
        u.put("muuss", token);
        u.put("is_admin", account.optString("is_admin", "0"));
        u.put("nickname", account.optString("nickname"));
        u.put("sex", account.optString("sex"));
        u.put("birthday", account.optString("birthday"));
        u.put("signature", account.optString("signature"));
        return u;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // Compares dotted versions numerically; missing parts count as 0.
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? leadingNumber(pa[i]) : 0;
            long y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        int end = 0;
        String t = s.trim();
        while (end < t.length() && end < 18 && Character.isDigit(t.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(t.substring(0, end));
    }

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return isBlank(h) ? "127.0.0.1:" + port : h.trim();
    }

    private static String encodePath(String path) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(URLEncoder.encode(seg, "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
        }
        return parseForm(new String(buf.toByteArray(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                // skip malformed pairs
            }
        }
        return map;
    }

    private static String readText(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject reply(String code, String msg) {
        JSONObject o = new JSONObject();
        put(o, "code", code);
        put(o, "msg", msg);
        return o;
    }

    private static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
