/*
 * Stand-in server (test scope): one HTTPS server on 127.0.0.1:443 answering for every host the
 * code names (stubs/hosts points them here; the trust store made at build time trusts its key).
 * It serves by Host header through the handlers each area registers (SdkHosts, CrashHost,
 * AppHosts, GameHosts, PayHosts), and records every request for the tests and the start command to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static org.robolectric.Shadows.shadowOf;

public final class StandInServer {

    /** One request as the server got it. */
    public static final class Hit {
        public String host, method, path, query, contentType;
        public byte[] raw;
        /** The query's and the url-encoded form's fields, or the multipart parts' text values. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** Multipart file parts: field name → { file name, size }. */
        public final Map<String, String[]> files = new LinkedHashMap<>();

        public String body() {
            return new String(raw, StandardCharsets.UTF_8);
        }

        public String field(String name) {
            return fields.get(name);
        }

        @Override
        public String toString() {
            return method + " " + host + path + (query == null ? "" : "?" + query);
        }
    }

    /** An answer: status, content type, body. */
    public static final class Answer {
        public final int status;
        public final String type;
        public final byte[] body;

        public Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Answer json(int status, String json) {
            return new Answer(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Answer json(String json) {
            return json(200, json);
        }

        public static Answer text(int status, String text) {
            return new Answer(status, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        /** Answers a request to its host, or null for 404. */
        Answer answer(Hit hit) throws Exception;
    }

    public static final List<Hit> hits = new CopyOnWriteArrayList<>();
    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Hosts that tests take down: each request to them answers 503. */
    public static final List<String> down = new CopyOnWriteArrayList<>();
    private static HttpsServer server;

    public static void register(String host, Handler handler) {
        handlers.put(host, handler);
    }

    /**
     * Starts the server once per JVM; later calls only clear the record and the hosts taken down,
     * and register each host's handler again (a test may have replaced one).
     * A test in another Robolectric sandbox (e.g. native graphics) has its own copy of this class:
     * it takes over the one server, kept in the system properties, with its own handlers.
     */
    public static synchronized void start() {
        hits.clear();
        down.clear();
        SdkHosts.register();
        CrashHost.register();
        AppHosts.register();
        GameHosts.register();
        PayHosts.register();
        if (server != null) return;
        try {
            Object shared = System.getProperties().get("standin.server");
            if (shared != null) {
                server = (HttpsServer) shared;
                server.removeContext("/");
                serveHere();
                return;
            }
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream("target/server.jks")) {
                keys.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool());
            serveHere();
            server.start();
            System.getProperties().put("standin.server", server);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server", e);
        }
    }

    private static void serveHere() {
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Hit hit = new Hit();
        String host = exchange.getRequestHeaders().getFirst("Host");
        hit.host = host == null ? "" : host.replaceAll(":\\d+$", "");
        hit.method = exchange.getRequestMethod();
        hit.path = exchange.getRequestURI().getRawPath();
        hit.query = exchange.getRequestURI().getRawQuery();
        hit.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
        }
        hit.raw = raw;
        parseForm(hit.query, hit.fields);
        String type = hit.contentType == null ? "" : hit.contentType;
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(hit.body(), hit.fields);
        } else if (type.startsWith("multipart/")) {
            parseMultipart(hit, type.substring(type.indexOf("boundary=") + 9));
        }
        hits.add(hit);
        Answer answer;
        try {
            Handler handler = handlers.get(hit.host);
            answer = down.contains(hit.host) ? Answer.text(503, "down")
                    : handler == null ? null : handler.answer(hit);
        } catch (Exception e) {
            answer = Answer.text(500, String.valueOf(e));
        }
        if (answer == null) answer = Answer.text(404, "not found");
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    public static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(Hit hit, String boundary) {
        String body = new String(hit.raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = attribute(head, "name");
            String file = attribute(head, "filename");
            if (name == null) continue;
            if (file != null) {
                hit.files.put(name, new String[]{file, String.valueOf(value.length())});
            } else {
                hit.fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** The requests recorded so far to that host whose path starts with the given one. */
    public static List<Hit> hits(String host, String path) {
        List<Hit> found = new ArrayList<>();
        for (Hit hit : hits) {
            if (hit.host.equals(host) && hit.path.startsWith(path)) found.add(hit);
        }
        return found;
    }

    /** Idles the (paused) main looper until the condition holds or 10 s pass; returns the condition. */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for a request to that host and path, and returns the latest one (null if none came). */
    public static Hit await(String host, String path) {
        until(() -> !hits(host, path).isEmpty());
        List<Hit> found = hits(host, path);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private StandInServer() {
    }
}
