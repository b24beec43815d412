/*
 * Stand-in for Facebook's login and game request dialogs and its Graph API (v11.0), for the tests
 * and the example, on the stand-in server. Its users are a test user and two friends; the
 * browser's session is the test user unless a test signs another one in. The login dialog
 * (dialog/oauth) issues a token to the browser's user with the permissions asked for (and
 * public_profile) and redirects to redirect_uri with it (and the granted permissions when asked)
 * in the fragment; the game request dialog
 * (dialog/apprequests) sends a request from the browser's user to its suggested friends (all its
 * friends when none is suggested, at most max_recipients) and redirects with the request id and
 * the recipients. The Graph paths answer only for the tokens issued, from what was sent: me, a user
 * by id, me/permissions, me/friends (with user_friends), me/apprequests, DELETE of a received
 * request, oauth/access_token (fb_extend_sso_token) and a user's picture (a PNG of the size asked).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class FacebookService {

    private static final int TOKEN_LIFETIME = 5184000;

    public final String userId = newId();
    public final List<String> friendIds = Arrays.asList(newId(), newId());
    /**
     * The user the browser is signed in as.
     */
    public volatile String browserUser = userId;

    private final Map<String, String> names = new LinkedHashMap<>();
    /**
     * Tokens issued, with their user and permissions.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Requests received, under their Graph id "<request>_<recipient>".
     */
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();

    private static final class Session {
        final String userId;
        final Set<String> permissions;

        Session(String userId, Set<String> permissions) {
            this.userId = userId;
            this.permissions = permissions;
        }
    }

    private FacebookService() {
        names.put(userId, "Facebook tester");
        names.put(friendIds.get(0), "First friend");
        names.put(friendIds.get(1), "Second friend");
    }

    public static FacebookService install(StandInServer server) {
        FacebookService service = new FacebookService();
        server.route("/v11.0/", service::handle);
        return service;
    }

    /**
     * Forgets every token issued so far.
     */
    public void revokeTokens() {
        sessions.clear();
    }

    private synchronized void handle(StandInServer.Request request, HttpExchange exchange) throws Exception {
        String path = request.path.substring("/v11.0/".length());
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = StandInServer.parseForm(raw != null ? raw : "");
        if (path.equals("dialog/oauth")) {
            login(exchange, query);
        } else if (path.equals("dialog/apprequests")) {
            sendRequest(exchange, query);
        } else if (path.endsWith("/picture") && names.containsKey(path.split("/")[0])) {
            picture(exchange, query);
        } else {
            Session session = sessions.get(String.valueOf(query.get("access_token")));
            Object answer = session == null ? "Invalid OAuth access token" : graph(request.method, path, query, session);
            // Graph errors come back here with status 200 and "error" as a plain string. The Graph
            // API instead answers 400 with an error object that holds message, type and code.
            StandInServer.send(exchange, 200, answer instanceof JSONObject ? answer.toString()
                    : new JSONObject().put("error", answer).toString());
        }
    }

    /**
     * The Graph answer, or the text of a Graph error.
     */
    private Object graph(String method, String path, Map<String, String> query, Session session) throws Exception {
        String me = session.userId;
        if (method.equals("DELETE")) {
            JSONObject received = requests.get(path);
            if (received == null || !path.endsWith("_" + me)) {
                return "Unknown request " + path;
            }
            requests.remove(path);
            return new JSONObject().put("success", true);
        }
        switch (path) {
            case "me":
                return user(me);
            case "me/permissions":
                JSONArray permissions = new JSONArray();
                for (String permission : session.permissions) {
                    permissions.put(new JSONObject().put("permission", permission).put("status", "granted"));
                }
                return new JSONObject().put("data", permissions);
            case "me/friends":
                if (!session.permissions.contains("user_friends")) {
                    return "Requires user_friends permission";
                }
                JSONArray friends = new JSONArray();
                for (String friend : friendsOf(me)) {
                    friends.put(user(friend));
                }
                return new JSONObject().put("data", friends);
            case "me/apprequests":
                JSONArray received = new JSONArray();
                for (Map.Entry<String, JSONObject> entry : requests.entrySet()) {
                    if (entry.getKey().endsWith("_" + me)) {
                        received.put(new JSONObject(entry.getValue().toString()).put("id", entry.getKey()));
                    }
                }
                return new JSONObject().put("data", received);
            case "oauth/access_token":
                if (!"fb_extend_sso_token".equals(query.get("grant_type")) || query.get("client_id") == null) {
                    return "Unsupported grant";
                }
                return new JSONObject().put("access_token", issue(me, session.permissions))
                        .put("token_type", "bearer").put("expires_in", TOKEN_LIFETIME);
            default:
                return names.containsKey(path) ? user(path) : "Unsupported get request " + path;
        }
    }

    /**
     * This dialog grants every permission in scope at once and shows no consent page. On Facebook,
     * the user is asked and may decline some of them.
     */
    private void login(HttpExchange exchange, Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("client_id") == null || !query.getOrDefault("response_type", "").startsWith("token")) {
            StandInServer.send(exchange, 400, "text/plain", "invalid_request");
            return;
        }
        Set<String> permissions = new LinkedHashSet<>();
        permissions.add("public_profile");
        if (query.get("scope") != null) {
            permissions.addAll(Arrays.asList(query.get("scope").split(",")));
        }
        String scopes = query.get("response_type").contains("granted_scopes")
                ? "&granted_scopes=" + encode(String.join(",", permissions)) : "";
        redirect(exchange, redirect + "#access_token=" + issue(browserUser, permissions) + "&expires_in=" + TOKEN_LIFETIME
                + scopes + "&graph_domain=facebook&state=" + encode(query.get("state")));
    }

    private void sendRequest(HttpExchange exchange, Map<String, String> query) throws Exception {
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("app_id") == null || query.get("message") == null) {
            StandInServer.send(exchange, 400, "text/plain", "invalid_request");
            return;
        }
        List<String> recipients = new ArrayList<>(friendsOf(browserUser));
        if (query.get("suggestions") != null) {
            recipients.retainAll(Arrays.asList(query.get("suggestions").split(",")));
        }
        int max = Integer.parseInt(query.getOrDefault("max_recipients", "50"));
        recipients = recipients.subList(0, Math.min(max, recipients.size()));
        String id = newId();
        StringBuilder location = new StringBuilder(redirect + "?request=" + id);
        for (int i = 0; i < recipients.size(); i++) {
            requests.put(id + "_" + recipients.get(i), new JSONObject().put("from", user(browserUser))
                    .put("message", query.get("message")).put("title", query.get("title")));
            location.append("&").append(encode("to[" + i + "]")).append("=").append(recipients.get(i));
        }
        redirect(exchange, location.toString());
    }

    /**
     * This sends the picture directly as a blue PNG of the size asked. By default, the Graph API
     * answers this path with a redirect to the image.
     */
    private void picture(HttpExchange exchange, Map<String, String> query) throws IOException {
        int width = Integer.parseInt(query.getOrDefault("width", "100"));
        int height = Integer.parseInt(query.getOrDefault("height", "100"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, Color.BLUE.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /**
     * The test user's friends are the two others; theirs is the test user.
     */
    private List<String> friendsOf(String user) {
        return user.equals(userId) ? friendIds : Arrays.asList(userId);
    }

    private JSONObject user(String id) throws Exception {
        return new JSONObject().put("id", id).put("name", names.get(id));
    }

    private String issue(String user, Set<String> permissions) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user, permissions));
        return token;
    }

    private static String newId() {
        return String.valueOf(100000000L + (long) (Math.random() * 900000000L));
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.send(exchange, 302, "text/plain", "");
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(text), "UTF-8");
    }
}
