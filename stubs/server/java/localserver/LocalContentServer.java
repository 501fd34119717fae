package localserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.hash.DesCipher;
import app.hash.HeatmapStore;

/**
 * Local stand-in for the app's content server: the server behind {@code /epaper/Setting.jd} and every
 * URL that settings file names (start API, terms, media list, back numbers, edition JSON, article
 * index, ad config, page images, download/agreement/attribute logs, usage and heatmap log uploads,
 * receipt check). The real server is not available; this one is written from the requests the app's
 * code makes (net.rentarex.ApiRequest, app.api.TypedRequest, MediaListRequest, ContentCache,
 * AdLogUploader) and the parsers that read the answers. It answers from the data files under
 * {@code /localserver/} on the class path and never talks to anything but the loopback interface.
 *
 * <p>Transports, as the app uses them:
 * <ul>
 * <li>encrypted POST: the body is DES-encrypted {@code k=URLEncoder(v)&...}; the answer is DES-encrypted
 *     UTF-8 JSON. Encryption uses the app's own {@link DesCipher} with the key the app derives from its
 *     config literal via {@link HeatmapStore#decrementChars(String)}.</li>
 * <li>plain form POST (ad config): answered with plain JSON.</li>
 * <li>log uploads: form POST whose {@code content} / {@code data} field is Base64(DES(JSON)); answered
 *     200 {@code {}}; the decoded JSON is kept for {@link #uploads(String)}.</li>
 * <li>GET (edition JSON, article index, images, thumbnails, ad image, movie, web pages): plain bytes.</li>
 * </ul>
 * Every route also accepts the other method; unknown paths get 404.
 *
 * <p>Data-file placeholders, also honoured in {@link #override(String, String)}: {@code {base}} (this
 * server's URL, {@code http://127.0.0.1:<port>}), {@code {servertime}} (now, epoch ms) and
 * {@code {reqtoken}} (the request's own {@code reqtoken}, or now when it sent none).
 */
public final class LocalContentServer {

    /** The config literal the app turns into its DES key with HeatmapStore.decrementChars. */
    private static final String APP_KEY_LITERAL = "jflobTovcnjiT";
    private static final String IV = "00000000";

    public static final String SETTINGS_PATH = "/epaper/Setting.jd";
    public static final String MEDIA_PATH = "/epaper/media.jd";
    public static final String BACKNUMBER_PATH = "/epaper/backnumber.jd";
    public static final String AD_CONFIG_PATH = "/epaper/adinfo.json";
    public static final String LOG_PATH = "/epaper/log";
    public static final String HEATMAP_PATH = "/epaper/heatmap";

    /** Encrypted-POST routes answered from a data file. */
    private static final Map<String, String> ENCRYPTED_FILES = new LinkedHashMap<>();
    static {
        ENCRYPTED_FILES.put(SETTINGS_PATH, "Setting.json");
        ENCRYPTED_FILES.put("/epaper/start.jd", "start.json");
        ENCRYPTED_FILES.put("/epaper/agreetext.jd", "agreetext.json");
        ENCRYPTED_FILES.put("/epaper/receipt.jd", "receipt.json");
        // agreement log, attributes, download log, and the URLs Setting.jd must name but the app does not call
        for (String p : new String[] {"agree", "attribute", "contentdl", "auth", "getattribute", "scrap", "viewable",
                "submedia", "bookshelf", "word", "pushtoken", "pushtype", "logcomment", "adlog", "logout"}) {
            ENCRYPTED_FILES.put("/epaper/" + p + ".jd", "ok.json");
        }
    }

    /** Upload routes and the form field holding Base64(DES(JSON)). */
    private static final Map<String, String> UPLOAD_FIELDS = Map.of(LOG_PATH, "content", HEATMAP_PATH, "data");

    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    private final ContentCatalog catalog;
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<>();
    private final Map<String, List<String>> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> dataFiles = new ConcurrentHashMap<>();
    private final boolean verbose = Boolean.getBoolean("localserver.verbose");

    private LocalContentServer() throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        // The JDK server writes headers and body in separate packets; without TCP_NODELAY each answer
        // waits ~40 ms for the client's delayed ACK (read once, when the first HttpServer is made).
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        catalog = new ContentCatalog(base);
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-content-server-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 and a free port. */
    public static LocalContentServer start() throws IOException {
        LocalContentServer s = new LocalContentServer();
        // HttpServer's dispatcher thread inherits the daemon flag of the thread that starts it: start it
        // from a daemon thread so a server that nobody stops does not keep the JVM alive.
        Thread starter = new Thread(s.server::start, "local-content-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** {@code http://127.0.0.1:<port>} + path. */
    public String url(String path) {
        return base + path;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /**
     * From now on answer {@code path} with this JSON, encoded the way that path normally is (encrypted
     * for the encrypted-POST routes, plain otherwise; placeholders are filled in). {@code null} restores
     * the normal answer.
     */
    public void override(String path, String json) {
        if (json == null) overrides.remove(path);
        else overrides.put(path, json);
    }

    /** The decoded params of every request received at {@code path}, in order (an empty map for a GET). */
    public List<Map<String, String>> requests(String path) {
        List<Map<String, String>> list = requests.get(path);
        if (list == null) return Collections.emptyList();
        synchronized (list) {
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    /** The decoded JSON documents uploaded to a log or heatmap path, in order. */
    public List<String> uploads(String path) {
        List<String> list = uploads.get(path);
        if (list == null) return Collections.emptyList();
        synchronized (list) {
            return Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    // ------------------------------------------------------------------ request handling

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = decodeParams(ex.getRequestMethod(), contentType, body);
            append(requests, path, Collections.unmodifiableMap(params));
            String field = UPLOAD_FIELDS.get(path);
            if (field != null && params.containsKey(field)) {
                append(uploads, path, decodeUpload(params.get(field)));
            }
            if (verbose) System.out.println("[local-content-server] " + ex.getRequestMethod() + " " + path + " " + params.keySet());
            answer(ex, path, params);
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        String servertime = String.valueOf(System.currentTimeMillis());
        String reqtoken = params.getOrDefault("reqtoken", servertime);
        boolean encrypted = ENCRYPTED_FILES.containsKey(path) || path.equals(MEDIA_PATH) || path.equals(BACKNUMBER_PATH);

        String override = overrides.get(path);
        if (override != null) {
            String json = fill(override, servertime, reqtoken);
            if (encrypted) sendEncrypted(ex, json);
            else send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            return;
        }

        if (ENCRYPTED_FILES.containsKey(path)) {
            sendEncrypted(ex, fill(readDataCached(ENCRYPTED_FILES.get(path)), servertime, reqtoken));
        } else if (path.equals(MEDIA_PATH)) {
            sendEncrypted(ex, catalog.mediaList(servertime, reqtoken));
        } else if (path.equals(BACKNUMBER_PATH)) {
            sendEncrypted(ex, catalog.backnumberList(params.getOrDefault("mediacd", ""), servertime, reqtoken));
        } else if (path.equals(AD_CONFIG_PATH)) {
            String json = catalog.adConfig(params.getOrDefault("md", ""), params.getOrDefault("dt", ""));
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else if (UPLOAD_FIELDS.containsKey(path)) {
            send(ex, 200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/web/") && path.endsWith(".html") && !path.contains("..")) {
            InputStream in = LocalContentServer.class.getResourceAsStream("/localserver" + path);
            if (in == null) notFound(ex);
            else send(ex, 200, "text/html; charset=utf-8", fill(ContentCatalog.readStream(in), servertime, reqtoken).getBytes(StandardCharsets.UTF_8));
        } else {
            byte[] bytes = catalog.file(path);
            if (bytes == null) notFound(ex);
            else send(ex, 200, contentType(path), bytes);
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".json")) return "application/json; charset=utf-8";
        if (path.endsWith(".png")) return "image/png";
        if (path.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private String fill(String text, String servertime, String reqtoken) {
        return text.replace("{base}", base).replace("{servertime}", servertime).replace("{reqtoken}", reqtoken);
    }

    // ------------------------------------------------------------------ encoding, with the app's own DesCipher

    private static String key() {
        return HeatmapStore.decrementChars(APP_KEY_LITERAL);
    }

    private void sendEncrypted(HttpExchange ex, String json) throws Exception {
        // DesCipher.encrypt takes String.getBytes() (the platform charset) while the app reads UTF-8;
        // on a platform whose charset is not UTF-8 send non-ASCII as JSON \\u escapes instead.
        if (!Charset.defaultCharset().equals(StandardCharsets.UTF_8)) json = asciiJson(json);
        send(ex, 200, "application/octet-stream", DesCipher.encrypt(key(), json, IV));
    }

    private static String asciiJson(String json) {
        StringBuilder b = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static byte[] decrypt(byte[] bytes) throws Exception {
        try (InputStream in = DesCipher.decryptStream(key(), new ByteArrayInputStream(bytes), IV)) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> decodeParams(String method, String contentType, byte[] body) {
        Map<String, String> params = new LinkedHashMap<>();
        if (body.length == 0) return params;
        String text;
        if (contentType != null && contentType.toLowerCase().contains("x-www-form-urlencoded")) {
            text = new String(body, StandardCharsets.ISO_8859_1);
        } else {
            try {
                text = new String(decrypt(body), StandardCharsets.ISO_8859_1);
            } catch (Exception e) {
                params.put("_undecodable", body.length + " bytes (" + method + ", " + contentType + ")");
                return params;
            }
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Base64(NO_WRAP) of DES(JSON) back to the JSON text. */
    private static String decodeUpload(String field) {
        try {
            byte[] des = Base64.getDecoder().decode(field.trim().replace(' ', '+'));
            return new String(decrypt(des), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "{\"_undecodable\":\"" + e.getClass().getSimpleName() + "\"}";
        }
    }

    // ------------------------------------------------------------------ plumbing

    private static <T> void append(Map<String, List<T>> map, String path, T value) {
        List<T> list = map.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>()));
        list.add(value);
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head && bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private String readDataCached(String name) throws IOException {
        String text = dataFiles.get(name);
        if (text == null) {
            text = readData(name);
            dataFiles.put(name, text);
        }
        return text;
    }

    /** A data file from the class path, {@code /localserver/<name>}, as UTF-8 text. */
    static String readData(String name) throws IOException {
        InputStream in = LocalContentServer.class.getResourceAsStream("/localserver/" + name);
        if (in == null) throw new IOException("data file /localserver/" + name + " is not on the class path");
        return ContentCatalog.readStream(in);
    }
}
