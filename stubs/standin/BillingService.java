/*
 * Stand-in for the SDK server's receipt check (the "BankCheckReceipt" action), for the tests and
 * the example. It validates the receipt (form parameter "receipt") of an app's purchase: the first
 * time it sees a receipt it answers a first validation (status 0, isFirstClientValidation true),
 * afterwards "validated before" (status 2). The payment's amount in USD is the "price" sent, and
 * the payment is the user's ("userId") first when no receipt of that user was validated before.
 */
package standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingService {

    private static final int STATUS_FIRST_VALIDATION = 0;
    private static final int STATUS_VALIDATED_BEFORE = 2;

    private final Set<String> receipts = ConcurrentHashMap.newKeySet();
    private final Set<String> payingUsers = ConcurrentHashMap.newKeySet();

    private BillingService() {
    }

    public static void install(StandInServer server) {
        BillingService billing = new BillingService();
        server.action("BankCheckReceipt", billing::check);
    }

    private synchronized String check(StandInServer.Request request) throws Exception {
        Map<String, String> form = request.form();
        String receipt = form.get("receipt");
        JSONObject reply = new JSONObject().put("action", request.action);
        if (receipt == null || receipt.isEmpty()) {
            return reply.put("errorText", "no receipt").toString();
        }
        boolean first = receipts.add(request.appId + ":" + receipt);
        boolean firstPayment = first && payingUsers.add(request.appId + ":" + form.get("userId"));
        return reply.put("status", first ? STATUS_FIRST_VALIDATION : STATUS_VALIDATED_BEFORE)
                .put("isFirstClientValidation", first)
                .put("paymentAmount", Double.parseDouble(form.getOrDefault("price", "0")))
                .put("firstPaymentUser", firstPayment ? 1 : 0)
                .toString();
    }
}
