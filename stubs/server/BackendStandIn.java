// Stand-in for the app's backend (the SDK server and the app API): a small HTTP server on this
// machine with in-memory state, seeded from seed.json beside this file (or a seed given by the
// caller). Each endpoint does the real work on that state; nothing is canned per request.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStandIn {
    public static final int DEFAULT_PORT = 8089;

    /** One endpoint: answers a request with a status and a JSON body. */
    public interface Endpoint {
        Reply handle(Request request) throws IOException;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(readAll(in), StandardCharsets.UTF_8);
            }
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }
    }

    public static class Reply {
        public final int status;
        public final String body;

        public Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body == null ? "" : body.toString();
        }
    }

    private static BackendStandIn running;

    public final JsonObject state;
    public final List<String> requestLog = new ArrayList<>();
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private HttpServer httpServer;

    public BackendStandIn(JsonObject seed) {
        state = seed;
        endpoints.put("GET /mobile/v3/get_company_ui_config", r -> new Reply(200, state.get("company_config")));
        endpoints.put("GET /mobile/v3/get_user_ui_config", r -> new Reply(200, state.get("user_config")));
        endpoints.put("GET /mobile/v3/get_remote_config", r -> new Reply(200, state.get("remote_config")));
        TagEndpoints.register(this);
        SdkEndpoints.register(this);
        FriendEndpoints.register(this);
        MarketingEndpoints.register(this);
        AppApiEndpoints.register(this);
        DrivingPointsEndpoints.register(this);
        UploadEndpoints.register(this);
        PassThroughEndpoints.register(this);
        DashboardEndpoints.register(this);
        GroupEndpoints.register(this);
        QaToolsEndpoints.register(this);
        TripEndpoints.register(this);
    }

    /** Reads seed.json from the class path. */
    public static JsonObject defaultSeed() {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/server/seed.json")) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a server on 127.0.0.1 with the default seed, or returns the one already running. */
    public static synchronized BackendStandIn startDefault() throws IOException {
        if (running == null) {
            running = new BackendStandIn(defaultSeed()).start(DEFAULT_PORT);
        }
        return running;
    }

    public static synchronized void stopDefault() {
        if (running != null) {
            running.stop();
            running = null;
        }
    }

    public BackendStandIn start(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        httpServer.createContext("/", this::serve);
        httpServer.start();
        return this;
    }

    public void stop() {
        httpServer.stop(0);
    }

    public void register(String methodAndPath, Endpoint endpoint) {
        endpoints.put(methodAndPath, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            String key = request.method + " " + request.path;
            synchronized (requestLog) {
                requestLog.add(key);
            }
            Endpoint endpoint = endpoints.get(key);
            if (endpoint == null) {
                // a path ending in an id (".../<id>" or ".../<id>/") goes to the endpoint registered as ".../*"
                String trimmed = key.endsWith("/") ? key.substring(0, key.length() - 1) : key;
                endpoint = endpoints.get(trimmed.substring(0, trimmed.lastIndexOf('/') + 1) + "*");
            }
            if (endpoint == null) {
                reply = new Reply(404, error("no such endpoint: " + key));
            } else {
                synchronized (state) {
                    reply = endpoint.handle(request);
                }
            }
        } catch (RuntimeException e) {
            reply = new Reply(500, error(String.valueOf(e)));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_message", message);
        return error;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        startDefault();
        System.out.println("Backend stand-in on http://127.0.0.1:" + DEFAULT_PORT);
    }
}
