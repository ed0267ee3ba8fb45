/*
 * Stand-in for the app's two servers: the ad-ids server at R.string.urllink and the video
 * server at FirebaseUtils.song_url. Every answer is built from the files in a data folder:
 *   GET  /adids                  adids.txt lines "name=value", answered as name$value#name$value
 *   POST /getvideostatus.php     form package (the category), token, password; answers
 *                                {"data":{"posts":[{"file_name":URL}]}} for the .mp4 files in DATA_DIR/package/
 *   GET  /videos/CATEGORY/NAME.mp4, /videos/CATEGORY/thumbs/NAME.webp   the files themselves
 * Start: java stubs/server/stubserver/StubServer.java [DATA_DIR] [PORT]  (default stubs/server/data, 8089)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the app's HTTP calls from files in a data folder, using the JDK's built-in HttpServer
 * bound to the loopback address. The constructor binds the port and routes each path prefix to its
 * handler, and start must then be called before any request is handled. Each handler records its
 * request in the requests list and on standard output, then answers through send. Paths taken from
 * request input are checked by inside against the canonical root before a folder is listed or a
 * file is read.
 */
public class StubServer {

    /** The password the app posts (FirebaseUtils.pass). */
    public static final String PASSWORD = "YOUR_SERVER_PASSWORD";

    /** Each request received, as "METHOD path" or "METHOD path {field=value, ...}" for forms. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final Path root;
    private final HttpServer server;

    private StubServer(File dataDir, int port) throws IOException {
        // Made canonical so root is absolute with no . or .. segments, since inside compares
        // normalized paths with it by prefix.
        root = dataDir.getCanonicalFile().toPath();
        // Port 0 lets the system pick a free port, which port() then reports.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/adids", this::adIds);
        server.createContext("/getvideostatus.php", this::videoStatus);
        // Contexts match by path prefix, so every path under /videos/ reaches file.
        server.createContext("/videos/", this::file);
    }

    public static StubServer start(File dataDir, int port) throws IOException {
        StubServer stub = new StubServer(dataDir, port);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void adIds(HttpExchange ex) throws IOException {
        record(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        List<String> pairs = new ArrayList<>();
        for (String line : Files.readAllLines(root.resolve("adids.txt"), StandardCharsets.UTF_8)) {
            // Splits at the first '=', so 'inter = a=b' gives inter$a=b; lines with no '=' or
            // starting with one are dropped, and 'banner=x' followed by that line answers
            // banner$x#inter$a=b.
            int eq = line.indexOf('=');
            if (eq > 0) {
                pairs.add(line.substring(0, eq).trim() + "$" + line.substring(eq + 1).trim());
            }
        }
        send(ex, 200, "text/plain", String.join("#", pairs).getBytes(StandardCharsets.UTF_8));
    }

    private void videoStatus(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        // The body is parsed before the method check, so refused requests are still recorded with
        // their fields; pairs without '=' are dropped and a repeated name keeps its last value.
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        record(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + form);
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "application/json", "{\"status\":\"error\",\"message\":\"POST only\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // A missing token counts as empty and is refused like a wrong password.
        if (!PASSWORD.equals(form.get("password")) || form.getOrDefault("token", "").isEmpty()) {
            send(ex, 403, "application/json", "{\"status\":\"error\",\"message\":\"access denied\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String category = form.getOrDefault("package", "");
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/videos/" + category + "/";
        // An empty or missing package resolves to root itself, which inside refuses, and listFiles
        // gives null for a path that is not a folder; both end in an empty posts list.
        File[] files = inside(root.resolve(category)) ? root.resolve(category).toFile().listFiles() : null;
        List<String> names = new ArrayList<>();
        for (File f : files != null ? files : new File[0]) {
            if (f.isFile() && f.getName().endsWith(".mp4")) {
                names.add(f.getName());
            }
        }
        // Sorted because listFiles returns no set order.
        Collections.sort(names);
        StringBuilder json = new StringBuilder("{\"data\":{\"posts\":[");
        for (int i = 0; i < names.size(); i++) {
            json.append(i > 0 ? "," : "").append("{\"file_name\":\"").append(base).append(names.get(i)).append("\"}");
        }
        send(ex, 200, "application/json", json.append("]}}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        record(ex.getRequestMethod() + " " + path);
        // /videos/love/a.mp4 resolves to love/a.mp4 under root.
        Path f = root.resolve(path.substring("/videos/".length()));
        if (!inside(f) || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Only a .webp suffix changes the type; every other file goes out as video/mp4.
        send(ex, 200, path.endsWith(".webp") ? "image/webp" : "video/mp4", Files.readAllBytes(f));
    }

    private void record(String request) {
        requests.add(request);
        System.out.println(request);
    }

    /** True when the path stays under the data folder. */
    private boolean inside(Path p) {
        // Normalizing removes .. before the prefix check, so ../x is refused; root itself is
        // refused too, so an empty category lists nothing.
        return p.normalize().startsWith(root) && !p.normalize().equals(root);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // For HttpServer a length of -1 means no body while 0 would mean chunked, so an empty body
        // is sent as -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer stub = start(new File(args.length > 0 ? args[0] : "stubs/server/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Stub server on http://127.0.0.1:" + stub.port() + "/ serving " + stub.root);
    }
}
