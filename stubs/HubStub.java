/*
 * STAND-IN for the hub, the outside server the app talks to (it cannot be had here). It serves
 * only what the app calls: GET /proactive/pull?after=N (X-Token checked, 401 otherwise) with the
 * messages of a JSON file whose id is above N, POST /proactive/ack {"upto_id":N} (recorded and
 * printed), GET /apk/meta (size and md5 of an APK file, computed once at start) and GET /apk/file
 * (that file, with Range: 206, 416 past the end, 200 without Range). Listens on 127.0.0.1.
 *
 *   java -cp json.jar stubs/HubStub.java PORT TOKEN messages.json app.apk
 *
 * messages.json is an array such as [{"id":1,"title":"Hi","segments":["a","b"]}]. The tests start
 * it in their JVM with start(0, ...), where org.json comes from Robolectric's android-all.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HubStub {
    private final HttpServer server;
    private final String token;
    private final File messages;
    private final File apk;
    private final String meta;
    /** The last upto_id acknowledged, -1 before any ack. */
    public volatile long ackedUpto = -1;

    private HubStub(int port, String token, File messages, File apk) throws Exception {
        this.token = token;
        this.messages = messages;
        this.apk = apk;
        String md5 = "";
        if (apk != null) {
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath())))
                md5 += String.format("%02x", b);
        }
        meta = apk == null ? null : "{\"size\":" + apk.length() + ",\"md5\":\"" + md5 + "\"}";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/proactive/pull", this::pull);
        route("/proactive/ack", this::ack);
        route("/apk/meta", ex -> send(ex, 200, meta));
        route("/apk/file", this::file);
        server.start();
    }

    private interface Route { void handle(HttpExchange ex) throws Exception; }

    private void route(String path, Route r) {
        server.createContext(path, ex -> {
            try { r.handle(ex); } catch (Exception e) { throw new IOException(e); }
        });
    }

    /** Starts the stand-in; port 0 takes a free port. messages or apk may be null. */
    public static HubStub start(int port, String token, File messages, File apk) throws Exception {
        return new HubStub(port, token, messages, apk);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void pull(HttpExchange ex) throws Exception {
        if (!token.equals(ex.getRequestHeaders().getFirst("X-Token"))) { send(ex, 401, "{}"); return; }
        Matcher m = Pattern.compile("after=(-?\\d+)").matcher(String.valueOf(ex.getRequestURI().getQuery()));
        long after = m.find() ? Long.parseLong(m.group(1)) : 0;
        JSONArray all = new JSONArray(new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optLong("id") > after) out.put(all.getJSONObject(i));
        }
        send(ex, 200, "{\"messages\":" + out + "}");
    }

    private void ack(HttpExchange ex) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        ackedUpto = new JSONObject(new String(body, StandardCharsets.UTF_8)).getLong("upto_id");
        System.out.println("ack upto_id=" + ackedUpto);
        send(ex, 200, "{}");
    }

    private void file(HttpExchange ex) throws IOException {
        long size = apk.length();
        String range = ex.getRequestHeaders().getFirst("Range");
        long from = 0, to = size - 1;
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            if (!m.matches() || Long.parseLong(m.group(1)) >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            from = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        byte[] part = new byte[(int) (to - from + 1)];
        try (RandomAccessFile f = new RandomAccessFile(apk, "r")) { f.seek(from); f.readFully(part); }
        ex.sendResponseHeaders(range != null ? 206 : 200, part.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(part); }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] args) throws Exception {
        HubStub hub = start(Integer.parseInt(args[0]), args[1], new File(args[2]), new File(args[3]));
        System.out.println("hub stand-in on http://127.0.0.1:" + hub.port());
    }
}
