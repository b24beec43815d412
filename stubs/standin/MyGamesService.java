/*
 * Stand-in for the MyGames sign-in service and the SDK server's MyGames pages, for the tests and
 * the example. The authorise page (/oauth2/) signs the service's test user in and redirects to the
 * given redirect_uri with a code and the state; /pub/mygamesauth.php exchanges a code it issued
 * for tokens and redirects to the success page with access_token, refresh_token, expires_in and
 * the state; /pub/mygamestoken.php trades a refresh token it issued for new tokens, and
 * /pub/mygamesuser.php gives the user of an access token it issued.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MyGamesService {

    private static final int TOKEN_LIFETIME = 3600;

    /**
     * The test user that the authorise page signs in.
     */
    public final String userId = String.valueOf(1000000 + (int) (Math.random() * 1000000));
    public final String userName = "MyGames tester";

    /**
     * Codes issued, with the client name the authorise page was given (the app's package).
     */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /**
     * Refresh tokens issued, with the access token issued beside each.
     */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    private MyGamesService() {
    }

    public static MyGamesService install(StandInServer server) {
        MyGamesService service = new MyGamesService();
        server.route("/oauth2/", (request, exchange) -> service.authorise(exchange));
        server.route("/pub/mygamesauth.php", (request, exchange) -> service.exchangeCode(exchange));
        server.route("/pub/mygamestoken.php", (request, exchange) -> service.refresh(request, exchange));
        server.route("/pub/mygamesuser.php", (request, exchange) -> service.user(request, exchange));
        return service;
    }

    /**
     * Forgets every token issued so far.
     */
    public void revokeTokens() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    private void authorise(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String redirect = query.get("redirect_uri");
        if (redirect == null || query.get("client_id") == null || !"code".equals(query.get("response_type"))) {
            StandInServer.send(exchange, 400, "text/plain", "invalid_request");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, String.valueOf(query.get("client_name")));
        redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?")
                + "code=" + code + "&state=" + encode(query.get("state")));
    }

    private void exchangeCode(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String clientName = query.get("code") != null ? codes.remove(query.get("code")) : null;
        String scheme = "1".equals(query.get("support_scheme")) ? "mygms-" + clientName : "https";
        String success = scheme + "://" + exchange.getRequestHeaders().getFirst("Host")
                + "/pub/mygamesloginsuccess.php?state=" + encode(query.get("state"));
        if (clientName == null) {
            redirect(exchange, success + "&error=invalid_grant");
            return;
        }
        String[] tokens = issueTokens();
        redirect(exchange, success + "&access_token=" + tokens[0] + "&refresh_token=" + tokens[1]
                + "&expires_in=" + TOKEN_LIFETIME);
    }

    private void refresh(StandInServer.Request request, HttpExchange exchange) throws Exception {
        Map<String, String> form = request.form();
        String refreshToken = form.get("refresh_token");
        String accessToken = refreshToken != null ? refreshTokens.remove(refreshToken) : null;
        if (!"refresh_token".equals(form.get("grant_type")) || accessToken == null) {
            StandInServer.send(exchange, 400, new JSONObject().put("error", "invalid_grant").toString());
            return;
        }
        accessTokens.remove(accessToken);
        String[] tokens = issueTokens();
        StandInServer.send(exchange, 200, new JSONObject().put("access_token", tokens[0])
                .put("refresh_token", tokens[1]).put("expires_in", TOKEN_LIFETIME).toString());
    }

    private void user(StandInServer.Request request, HttpExchange exchange) throws Exception {
        String accessToken = request.form().get("access_token");
        if (accessToken == null || !accessTokens.contains(accessToken)) {
            StandInServer.send(exchange, 401, new JSONObject().put("error", "invalid_token").toString());
            return;
        }
        StandInServer.send(exchange, 200, new JSONObject().put("id", userId).put("name", userName).toString());
    }

    /**
     * A new access token and refresh token of the test user.
     */
    private String[] issueTokens() {
        String[] tokens = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        accessTokens.add(tokens[0]);
        refreshTokens.put(tokens[1], tokens[0]);
        return tokens;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return StandInServer.parseForm(query != null ? query : "");
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.send(exchange, 302, "text/plain", "");
    }

    private static String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(text), "UTF-8");
    }
}
