/*
 * Stand-in for the SDK server's COPPA and geo services, on a StandInServer: it takes the parent
 * emails an app sends (create), "mails" each one an approval link (kept in an outbox a test
 * reads), marks a token proceeded when its link is opened, and tells each token's state (check).
 * The country lookup locates the caller's address in a table a test sets, as a geo-IP lookup
 * would; an address not in it is not found (404).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CoppaService {

    /**
     * A parent email an app sent, with its token.
     */
    private static final class Email {
        final String appId;
        final String address;
        volatile boolean proceeded;

        Email(String appId, String address) {
            this.appId = appId;
            this.address = address;
        }
    }

    private final StandInServer server;
    private final Map<String, Email> emails = new ConcurrentHashMap<>();
    private final Map<String, String> outbox = new ConcurrentHashMap<>();
    private final Map<String, String[]> locations = new ConcurrentHashMap<>();

    private CoppaService(StandInServer server) {
        this.server = server;
    }

    /**
     * Adds the COPPA actions (coppa/email/create, coppa/email/check), the approval links
     * (/coppa/approve/<token>) and the country lookup (/country/) to the server.
     */
    public static CoppaService install(StandInServer server) {
        CoppaService service = new CoppaService(server);
        server.action("coppa/email/create", service::create);
        server.action("coppa/email/check", service::check);
        server.route("/coppa/approve/", (request, exchange) -> {
            Email email = service.emails.get(request.path.substring("/coppa/approve/".length()));
            if (email != null) {
                email.proceeded = true;
            }
            StandInServer.send(exchange, email != null ? 200 : 404, "text/html", email != null ? "Approved" : "");
        });
        server.route("/country/", (request, exchange) -> {
            String[] location = service.locations.get(exchange.getRemoteAddress().getAddress().getHostAddress());
            StandInServer.send(exchange, location != null ? 200 : 404, location == null ? ""
                    : new JSONObject().put("country", location[0]).put("region", location[1]).toString());
        });
        return service;
    }

    /**
     * Places the callers from the address (e.g. "127.0.0.1") in the country and region.
     */
    public void locate(String address, String country, String region) {
        locations.put(address, new String[]{country, region});
    }

    /**
     * The approval link of the last email sent to the address, or null.
     */
    public String approvalLink(String address) {
        String token = outbox.get(address);
        return token != null ? server.url() + "coppa/approve/" + token : null;
    }

    private String create(StandInServer.Request request) throws Exception {
        String address = request.form().get("email");
        if (address == null || !address.contains("@")) {
            throw new IllegalArgumentException("no email");
        }
        String token = UUID.randomUUID().toString();
        emails.put(token, new Email(request.appId, address));
        outbox.put(address, token);
        return StandInServer.reply(request, new JSONObject().put("email", address).put("token", token));
    }

    /**
     * Each token asked about: valid when this app was given it, proceeded once its link was opened.
     */
    private String check(StandInServer.Request request) throws Exception {
        JSONArray tokens = new JSONObject(request.body).getJSONArray("token");
        JSONArray states = new JSONArray();
        for (int i = 0; i < tokens.length(); i++) {
            Email email = emails.get(tokens.getString(i));
            boolean valid = email != null && email.appId.equals(request.appId);
            states.put(new JSONObject().put("token", tokens.getString(i))
                    .put("isValid", valid ? 1 : 0).put("proceeded", valid && email.proceeded ? 1 : 0));
        }
        return StandInServer.reply(request, states);
    }
}
