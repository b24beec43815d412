/*
 * Stand-in for the SDK server's cross-promo campaigns, for the tests and the example: it answers
 * a campaign check ("iuas_check_campaign" for the live campaign, "iuas_test_campaign" for the test
 * one) with the campaign a test gave it, under "response", and the campaign's "type" as the
 * "response_type". An action with no campaign gets an error text and no response.
 */
package standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CrossPromoService {

    private final Map<String, JSONObject> campaigns = new ConcurrentHashMap<>();

    private CrossPromoService() {
    }

    public static CrossPromoService install(StandInServer server) {
        CrossPromoService crossPromo = new CrossPromoService();
        server.action("iuas_check_campaign", crossPromo::check);
        server.action("iuas_test_campaign", crossPromo::check);
        return crossPromo;
    }

    /**
     * The campaign answered to the action from now on.
     */
    public void setCampaign(String action, JSONObject campaign) {
        campaigns.put(action, campaign);
    }

    private String check(StandInServer.Request request) throws Exception {
        JSONObject campaign = campaigns.get(request.action);
        if (campaign == null) {
            return new JSONObject().put("action", request.action).put("errorText", "no campaign").toString();
        }
        return new JSONObject(StandInServer.reply(request, campaign))
                .put("response_type", campaign.optString("type", "campaign")).toString();
    }
}
