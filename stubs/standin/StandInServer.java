/*
 * Stand-in for the game's SDK server, for the tests and the example: a JDK HttpServer on
 * 127.0.0.1 (a free port) that answers the SDK's endpoints from what it receives. It issues OAuth
 * client-credentials tokens to the apps it knows, and answers /api/<appId>/... only for a token it
 * issued to that app (405 otherwise, the SDK's auth error). It keeps every request it gets.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class StandInServer {

    /**
     * Answers one action of an app: the path after /api/<appId>/, without its slashes.
     */
    public interface Action {
        /**
         * @return the reply's JSON text, or null for 404
         */
        String answer(Request request) throws Exception;
    }

    /**
     * Answers the requests on a path outside /api/ (pages, redirects, other services).
     */
    public interface Route {
        void handle(Request request, HttpExchange exchange) throws Exception;
    }

    /**
     * A request as the server got it.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final String appId;
        public final String action;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(String method, String path, String appId, String action, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.path = path;
            this.appId = appId;
            this.action = action;
            this.headers = headers;
            this.body = body;
        }

        /**
         * The body read as a form, "k=v&k=v".
         */
        public Map<String, String> form() {
            return parseForm(body);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Action> actions = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private final List<Request> received = new ArrayList<>();
    private volatile int tokenLifetime = 3600;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        action("config", request -> reply(request, configs.containsKey(request.appId)
                ? configs.get(request.appId) : new JSONObject()));
        action("metrics", request -> reply(request, new JSONObject().put("count", new JSONArray(request.body).length())));
    }

    /**
     * Starts a server on a free port of 127.0.0.1.
     */
    public static StandInServer start() throws IOException {
        StandInServer standIn = new StandInServer();
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The address to give the SDK as its "server", e.g. "http://127.0.0.1:41234/".
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Lets the app get tokens with this secret.
     */
    public StandInServer addApp(String appId, String secret) {
        secrets.put(appId, secret);
        return this;
    }

    public void setConfig(String appId, JSONObject config) {
        configs.put(appId, config);
    }

    public void action(String action, Action answer) {
        actions.put(action, answer);
    }

    /**
     * Answers the requests whose path starts with the prefix (outside /api/).
     */
    public void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    /**
     * The lifetime of the tokens issued from now, in seconds.
     */
    public void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /**
     * Forgets every token issued so far.
     */
    public void revokeTokens() {
        tokens.clear();
    }

    /**
     * The requests got on the path so far.
     */
    public List<Request> requests(String path) {
        List<Request> result = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (request.path.equals(path)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    /**
     * Waits up to 20 s for the count of requests on the path, and gives them.
     */
    public List<Request> await(String path, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (received) {
            List<Request> result;
            while ((result = requests(path)).size() < count && System.currentTimeMillis() < end) {
                received.wait(100);
            }
            return result;
        }
    }

    /**
     * {"action": the action, "response": the response}, the shape the SDK's delegates read.
     */
    public static String reply(Request request, Object response) throws JSONException {
        return new JSONObject().put("action", request.action).put("response", response).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String[] parts = path.split("/", 4);
        boolean api = parts.length == 4 && parts[1].equals("api");
        String appId = api ? parts[2] : null;
        String action = api ? trimSlashes(parts[3]) : trimSlashes(path);
        Request request = new Request(exchange.getRequestMethod(), path, appId, action,
                new HashMap<>(exchange.getRequestHeaders()), body);
        synchronized (received) {
            received.add(request);
            received.notifyAll();
        }
        try {
            Route route = api ? null : route(path);
            if (path.equals("/oauth/token/")) {
                token(exchange, request.form());
            } else if (route != null) {
                route.handle(request, exchange);
            } else if (!api) {
                send(exchange, 404, "");
            } else if (!appId.equals(tokens.get(bearer(request)))) {
                send(exchange, 405, "");
            } else {
                Action answer = actions.get(action);
                String reply = answer != null ? answer.answer(request) : event(request);
                send(exchange, reply != null ? 200 : 404, reply != null ? reply : "");
            }
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private Route route(String path) {
        String longest = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (longest == null || prefix.length() > longest.length())) {
                longest = prefix;
            }
        }
        return longest != null ? routes.get(longest) : null;
    }

    /**
     * A tracker endpoint: the body must be a JSON array of events.
     */
    private String event(Request request) throws JSONException {
        if (!request.body.startsWith("[")) {
            return null;
        }
        return reply(request, new JSONObject().put("count", new JSONArray(request.body).length()));
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String appId = form.get("client_id");
        if (!"client_credentials".equals(form.get("grant_type")) || appId == null
                || !secrets.containsKey(appId) || !secrets.get(appId).equals(form.get("client_secret"))) {
            send(exchange, 401, new JSONObject().put("error", "invalid_client").toString());
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, appId);
        int now = (int) (System.currentTimeMillis() / 1000);
        send(exchange, 200, new JSONObject()
                .put("access_token", token)
                .put("token_type", "Bearer")
                .put("expires_in", tokenLifetime)
                .put("access_token_expire", now + tokenLifetime)
                .toString());
    }

    private static String bearer(Request request) {
        String authorization = request.header("Authorization");
        return authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring("Bearer ".length()) : "";
    }

    public static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body);
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }

    private static String trimSlashes(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
        return form;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
