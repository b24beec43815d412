/*
 * Checks what a BankCheckReceipt request leads to once BillingService on the StandInServer answers
 * it: Firebase purchase events logged for the game, and purchase events the Tracker sends to the
 * server's purchase path. Requests go through MRGSTransferManager.sendRequest, and replies reach
 * the delegate registered under the same name; counting those replies tells the test when each
 * check is done. A second test checks that cumulative session time stored in user defaults becomes
 * Firebase milestone events when the activity starts again.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.pelraro.mrgservice.tracker.Tracker;
import standin.BillingService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReceiptCheckTest {

    /**
     * The server path the Tracker posts purchase events to, under the test app id.
     */
    private static final String PURCHASES = "/api/" + TestGame.APP_ID + "/event/purchase/add/";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestGame.server();
        BillingService.install(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aFirstReceiptCheckIsTrackedOnceAndLogsTheFirebasePurchaseEvents() throws Exception {
        Activity game = TestGame.start(TestGame.application(server), new Bundle());
        final AtomicInteger replies = new AtomicInteger();
        // Counts replies; each check gets one, including the repeated receipt.
        MRGService.instance().registerTransferManagerDelegate("BankCheckReceipt", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String responseJson, MRGSMap request) {
                replies.incrementAndGet();
            }

            @Override
            public void uploadFailed(MRGSMap error, String message, MRGSMap request) {
            }
        });
        // Events already logged during the start are skipped by remembering this index.
        int logged = firebase(game).size();
        // A Google receipt: the item JSON from BillingTest, the order data and a signature.
        MRGSMap google = new MRGSMap("GOOGLE_ITEM", BillingTest.SUBSCRIPTION);
        google.put("GOOGLE_DATA", "{\"orderId\":\"GPA.1\"}");
        google.put("GOOGLE_SIGNATURE", "c2lnbmVk");

        checkReceipt("GPA.1", google);
        TestGame.await(() -> replies.get() == 1);
        // The same receipt GPA.1 again; it still gets a reply, but adds neither a second set of
        // events nor a second google event on the server.
        checkReceipt("GPA.1", google);
        checkReceipt("HW.1", new MRGSMap("HUAWEI_ITEM", new MRGSMap("productId", "gems")));
        TestGame.await(() -> replies.get() == 3);

        List<Pair<String, Bundle>> events = firebase(game).subList(logged, firebase(game).size());
        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : events) {
            names.add(event.first);
        }
        // Only one set of events is logged, from the Google receipt: the valid purchase, the
        // 5-dollars-plus event, then a purchase count and a unique purchase count for each window
        // from 1 to 90 days.
        assertEquals(Arrays.asList("mrgs_valid_inapp_purchase", "mrgs_valid_inapp_5_dollars_plus",
                "Purchases1D", "UniquePurchases1d", "Purchases7D", "UniquePurchases7d",
                "Purchases14D", "UniquePurchases14d", "Purchases28D", "UniquePurchases28d",
                "Purchases90D", "UniquePurchases90d"), names);
        Bundle purchase = events.get(0).second;
        assertEquals("vip", purchase.getString("sku"));
        // price_local is the item's 4.99 from the SkuDetails, while value is the 5.5 price sent
        // with the request.
        assertEquals(4.99, purchase.getDouble("price_local"), 1e-9);
        assertEquals(5.5, purchase.getDouble(FirebaseAnalytics.Param.VALUE), 1e-9);
        // The first check for this user counts as the first payment.
        assertEquals(1, purchase.getInt("is_first_payment"));

        // Flushes the Tracker and joins the request bodies, repeating until the huawei purchase
        // has arrived, then returns them all.
        String sent = TestGame.await(() -> {
            Tracker.getInstance().flush();
            StringBuilder bodies = new StringBuilder();
            for (StandInServer.Request request : server.requests(PURCHASES)) {
                bodies.append(request.body);
            }
            return bodies.indexOf("\"store\":\"huawei\"") >= 0 ? bodies.toString() : null;
        });
        // Splitting with limit -1 keeps trailing pieces, so pieces minus one is the number of
        // google stores: exactly one despite two checks of GPA.1.
        assertEquals(1, sent.split("\"store\":\"google\"", -1).length - 1);
    }

    @Test
    public void theSessionTimeMilestonesAreLoggedOnAppStart() throws Exception {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).create();
        // The context is set first so the stored session total is in place before the service
        // starts.
        MRGService.setAppContext(game.get());
        // The sessions of the earlier runs add up to 61 minutes.
        MRGS.setUserDefaults("allSessionKey", 61 * 60);
        MRGService.service(game.get(), TestGame.application(server), new Bundle());
        int logged = firebase(game.get()).size();

        // Stopping and starting again logs the milestones; with 61 minutes stored, both the 30 and
        // 60 minute marks are passed.
        game.start().stop().start();

        List<String> names = new ArrayList<>();
        for (Pair<String, Bundle> event : firebase(game.get()).subList(logged, firebase(game.get()).size())) {
            names.add(event.first);
        }
        assertEquals(Arrays.asList("mrgs_cumulative_session_time_30min", "mrgs_cumulative_session_time_60min"), names);
    }

    /**
     * Sends a receipt check with a fixed price of 5.5 and user u-1; sendingParams carry the
     * store's own data.
     */
    private static void checkReceipt(String receipt, MRGSMap sendingParams) {
        MRGSMap params = new MRGSMap("receipt", receipt);
        params.put("price", "5.5");
        params.put("userId", "u-1");
        MRGSTransferManager.sendRequest("BankCheckReceipt", params, sendingParams);
    }

    private static List<Pair<String, Bundle>> firebase(Activity game) {
        return FirebaseAnalytics.getInstance(game).getLoggedEvents();
    }
}
