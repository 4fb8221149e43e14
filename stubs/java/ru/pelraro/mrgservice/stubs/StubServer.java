// Plain stand-in for the game's server and the support server, used by the tests and the example.
package ru.pelraro.mrgservice.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    public static class Call {
        public final String method;
        public final String path;
        public final String action;
        public final Map<String, String> params;

        Call(String method, String path, String action, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.action = action;
            this.params = params;
        }
    }

    private static final String PORT_PROPERTY = "ru.pelraro.mrgservice.stubs.port";

    private final File data = new File("stubs/data");
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Object[]> overrides = new ConcurrentHashMap<>();
    private final AtomicInteger codes = new AtomicInteger();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static StubServer start() {
        try {
            return new StubServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void routeHttps() {
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        try {
            // Reads the port from the property only: this factory may outlive the server or its class loader.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadyInstalled) {
            // installed before (e.g. from another class loader); it follows the property
        }
    }

    public List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public void override(String key, int status, String body, String etag) {
        overrides.put(key, new Object[]{status, body, etag});
    }

    public void reset() {
        calls.clear();
        overrides.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String action = params.get("action");
        byte[] request = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.contains("urlencoded")) {
            parse(new String(request, UTF_8), params);
        }
        calls.add(new Call(method, path, action, params));

        boolean test = "iuas_test_campaign".equals(action);
        String json = null;
        File file = null;
        if (path.equals("/")) {
            file = new File(data, test ? "iuas_test_campaign/" + params.get("campaign_id") + ".json" : action + ".json");
            json = test ? null : "{}";
        } else if (path.equals("/api/supports")) {
            File projects = new File(data, "support_v2_projects.txt");
            boolean v2 = projects.isFile() && Files.readAllLines(projects.toPath()).contains(params.get("project_id"));
            json = "{\"response\": " + v2 + "}";
        } else if (path.equals("/api/auth")) {
            json = "{\"response\": {\"code\": \"code-" + codes.incrementAndGet() + "\"}}";
        } else if (path.startsWith("/files/")) {
            file = new File(data, path.substring(1));
        }
        int status = 200;
        byte[] body = json == null ? new byte[0] : json.getBytes(UTF_8);
        String etag = null;
        if (file != null && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            etag = "\"" + md5(body) + "\"";
        } else if (json == null) {
            status = 404;
        }

        Object[] override = action != null ? overrides.get(action) : null;
        if (override == null) {
            override = overrides.get(path);
        }
        if (override != null) {
            status = (Integer) override[0];
            if (override[1] != null) {
                body = ((String) override[1]).getBytes(UTF_8);
                etag = null;
            }
            if (override[2] != null) {
                etag = (String) override[2];
            }
        }

        if (!path.startsWith("/files/")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        boolean head = method.equals("HEAD");
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static void parse(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
