package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RequestStorage;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.api.RetryRequestInterceptor;
import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;
import ru.pelraro.mrgservice.internal.auth.AuthHeaderProvider;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.metrics.MetricsCenter;
import ru.pelraro.mrgservice.recsys.MRGSRecSysEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvents;
import ru.pelraro.mrgservice.tracker.Tracker;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    /**
     * The path prefix the server records for this game's calls; with APP_ID "100" it is
     * "/api/100/". aPersistentRequestOfTheLastRunIsSentAtStart drops its leading slash with
     * substring(1) before appending it to server.url().
     */
    private static final String API = "/api/" + TestGame.APP_ID + "/";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so the request counts asserted below hold only this test's
        // traffic.
        server = TestGame.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configReachesTheListeners() throws Exception {
        // Set before the SDK starts, so every config fetch in this test gets these values.
        server.setConfig(TestGame.APP_ID, new JSONObject().put("platformTitle", "android").put("mygamesLocale", 1));
        TestGame.start(TestGame.application(server), new Bundle());
        final AtomicReference<MRGSConfig> update = new AtomicReference<>();
        // The listener is added before updateConfig so the update cannot be missed; update::get
        // stays null until then, which TestGame.await treats as not ready.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(update::set);

        MRGSRemoteConfig.getInstance().updateConfig();

        MRGSConfig config = TestGame.await(update::get);
        assertEquals("android", config.getPlatformTitle());
        // The numeric 1 given for mygamesLocale is read as true.
        assertTrue(config.shouldUseLocaleForMyGames());
        assertTrue(MRGSRemoteConfig.getInstance().hasConfig());
    }

    @Test
    public void metricsAndCustomEventsReachTheServerEnrichedAndOnTime() throws Exception {
        TestGame.start(TestGame.application(server), new Bundle());

        // Sent once 300 s have passed since the last send, with no further call from the game.
        sentSecondsAgo(MetricsCenter.getInstance(), 298);
        // With the last send moved 298 s back, the 300 s interval runs out about 2 s later, so the
        // send comes without the test waiting 300 s.
        MetricsCenter.getInstance().addEvent(MetricEvent.newEvent("launch").setValue(3).build());
        // Blocks until the server has recorded one request on the metrics path, then takes that
        // first one.
        StandInServer.Request metrics = server.await(API + "metrics/", 1).get(0);
        JSONObject metric = new JSONArray(metrics.body).getJSONObject(0);
        assertEquals("application/json", metrics.header("Content-Type"));
        assertEquals("launch", metric.getString("metricCode"));
        assertEquals(3, metric.getInt("value"));
        // country and deviceId are not set on the event, so they show the SDK's enrichment.
        assertEquals("US", metric.getString("country"));
        assertNotNull(metric.optString("deviceId", null));

        MRGSTrackerEvents.CustomEvent event = new MRGSTrackerEvents.CustomEvent("level_up");
        event.setLevel(7);
        Tracker.getInstance().trackEvent(event);
        // The tracker sends a batch only when flushed, so flushUntilSent flushes until the event
        // shows up.
        JSONObject sent = new JSONArray(flushUntilSent(API + "event/custom/add/", "level_up")).getJSONObject(0);
        assertEquals("level_up", sent.getString("eventName"));
        assertEquals(7, sent.getInt("level"));
        assertEquals("en", sent.getString("language"));
        assertNotNull(sent.optString("deviceId", null));

        // One tracked after a send goes 60 s later.
        Tracker.getInstance().trackEvent(new MRGSTrackerEvents.CustomEvent("level_down"));
        // Moved back only after the event is tracked: 58 s back leaves about 2 s of the 60 s, and
        // the second request on the path must then carry level_down.
        sentSecondsAgo(Tracker.getInstance(), 58);
        assertTrue(server.await(API + "event/custom/add/", 2).get(1).body.contains("level_down"));
        // Waits until the request store is empty, so no batch sent here is left persisted.
        TestGame.await(() -> new RequestStorage().read().isEmpty());
    }

    @Test
    public void recommendationsReachTheServer() throws Exception {
        TestGame.start(TestGame.application(server), new Bundle());
        MRGSMap score = new MRGSMap("score", 0.5);

        MRGSRecommendations.getInstance().offerView("offer-1", score);
        MRGSRecommendations.getInstance().trackEvent(new MRGSRecSysEvent("show", "offer-2", null));

        // Both ids may come in one body or in separate requests, since the bodies are joined
        // before searching.
        String bodies = flushUntilSent(API + "recsys/event/", "offer-1", "offer-2");
        // The map given to offerView arrives as the event's params, and offerView itself as action
        // view.
        assertTrue(bodies.contains("\"params\":{\"score\":0.5}"));
        assertTrue(bodies.contains("\"action\":\"view\""));
        assertTrue(bodies.contains("\"action\":\"show\""));
    }

    @Test
    public void aPersistentRequestOfTheLastRunIsSentAtStart() throws Exception {
        // The context is set and a request stored before the SDK starts, standing for what a
        // previous run left behind.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.setAppContext(activity);
        new RequestStorage().write(Collections.singletonList(new HttpRequest.Builder()
                .url(server.url() + API.substring(1) + "event/custom/add/")
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, "[{\"eventName\":\"saved\"}]"))
                .persistent(true).build()));

        MRGService.service(activity, TestGame.application(server), new Bundle());

        // The stored body reaches the server unchanged.
        assertEquals("[{\"eventName\":\"saved\"}]", server.await(API + "event/custom/add/", 1).get(0).body);
        TestGame.await(() -> new RequestStorage().read().isEmpty());
    }

    @Test
    public void aPersistentRequestIsKeptWhenTheServerIsAway() throws Exception {
        TestGame.start(TestGame.application(server), new Bundle());
        final AtomicReference<String> failure = new AtomicReference<>();
        // Delegate gives an empty uploadFinished, so only uploadFailed needs writing here.
        MRGService.instance().registerTransferManagerDelegate("add", new Delegate() {
            @Override
            public void uploadFailed(MRGSMap error, String message, MRGSMap request) {
                failure.set(message);
            }
        });
        // Stopped before the send, so the request cannot be delivered.
        server.stop();

        TransferManager.serviceApi().events("/event/custom/add/",
                Collections.<MRGSTrackerEvent>singletonList(new MRGSTrackerEvents.CustomEvent("offline")));

        // Waits for the failure report; only then is the store checked for the kept request.
        TestGame.await(failure::get);
        List<HttpRequest> kept = new RequestStorage().read();
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).url().getPath().endsWith("/event/custom/add/"));
    }

    @Test
    public void aReplyCutOffMidBodyFailsAndTheDelegatesGetTheRequestQuery() throws Exception {
        TestGame.start(TestGame.application(server), new Bundle());
        // The connection drops after the first part of a 200 reply.
        server.route("/cut/", (request, exchange) -> {
            // A length of 0 lets the body run to any length, so the partial body can be sent and
            // the exchange then broken by the exception before the reply ends.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"action\":".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        final AtomicReference<Object> reply = new AtomicReference<>();
        // Both callbacks write to one reference, so its type tells which one fired: a String for
        // finished, an MRGSMap for failed.
        MRGService.instance().registerTransferManagerDelegate("cut", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String responseJson, MRGSMap request) {
                reply.set(responseJson);
            }

            @Override
            public void uploadFailed(MRGSMap error, String message, MRGSMap request) {
                reply.set(request);
            }
        });

        // The query has a key with no value and a key with a value; the failed request's map must
        // carry both.
        TransferManager.addRequestToBuffer(new HttpRequest.Builder().url(server.url() + "cut/?all&data=YQ==").build());

        Object failed = TestGame.await(reply::get);
        assertTrue("a cut reply came as finished: " + failed, failed instanceof MRGSMap);
        MRGSMap query = (MRGSMap) ((MRGSMap) failed).getFromPath("params", "GET");
        // A key with no value comes back as an empty string.
        assertEquals("", query.get("all"));
        assertEquals("YQ==", query.get("data"));
    }

    @Test
    public void a405DropsTheTokenAndTheRetryGetsANewOne() throws Exception {
        // Tokens within 5 minutes of expiry take the path that resets them on 405.
        server.setTokenLifetime(120);
        server.setConfig(TestGame.APP_ID, new JSONObject().put("platformTitle", "android"));
        TestGame.start(TestGame.application(server), new Bundle());
        final AtomicReference<MRGSConfig> update = new AtomicReference<>();
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(update::set);
        MRGSRemoteConfig.getInstance().updateConfig();
        // The first update also fetches the first token; clearing update afterwards makes the next
        // await wait for a new update.
        TestGame.await(update::get);
        update.set(null);
        // Invalidates the token held by the SDK, so the next config call is answered with 405.
        server.revokeTokens();

        MRGSRemoteConfig.getInstance().updateConfig();

        TestGame.await(update::get);
        // Two token requests: the first one and the new one fetched after the 405.
        assertEquals(2, server.requests("/oauth/token/").size());
        List<StandInServer.Request> calls = server.requests(API + "config/");
        // Three config calls: the first update, the one rejected with 405, and its retry.
        assertEquals(3, calls.size());
        // The retry names the rejected call through its unique id and gives the 405 as its fail
        // reason.
        assertEquals(calls.get(1).header("mrgs-request-unique-id"), calls.get(2).header("mrgs-previous-request-identifier"));
        assertTrue(calls.get(2).header("mrgs-previous-request-fail-reason").startsWith("code: 405"));
    }

    @Test
    public void noRetryOn200Or400Or404AndNoTokenForAWrongSecret() throws Exception {
        // No SDK start here: the client is built directly with the retry and auth interceptors, so
        // only their behaviour is tested.
        MRGSHost host = new MRGSHost(TestGame.application(server));
        RestClient client = new RestClient.Builder()
                .addInterceptor(new RetryRequestInterceptor())
                .addInterceptor(new AuthHeaderProvider(new AuthCenterImpl(TestGame.APP_ID, TestGame.APP_SECRET, host)))
                .build();

        assertEquals(200, client.newCall(post(host.getConfig(TestGame.APP_ID), "")).execute().code());
        assertEquals(400, client.newCall(post(host.getMetrics(TestGame.APP_ID), "not json")).execute().code());
        assertEquals(404, client.newCall(post(host.makeEndpoint(TestGame.APP_ID, "/unknown/"), "a=b")).execute().code());
        // Exactly one request on each path shows that none of the 200, 400 and 404 replies was
        // retried.
        assertEquals(1, server.requests(API + "config/").size());
        assertEquals(1, server.requests(API + "metrics/").size());
        assertEquals(1, server.requests(API + "unknown/").size());

        try {
            // authorize must throw IOException for the wrong secret; returning normally fails the
            // test.
            new AuthCenterImpl(TestGame.APP_ID, "wrong", host).authorize();
            fail("a wrong secret got a token");
        } catch (IOException expected) {
        }
    }

    /**
     * Moves the sender's last send back, as if the seconds had passed.
     */
    private static void sentSecondsAgo(Object sender, int seconds) {
        // Sets lastSentTime to now minus the given seconds, as MRGS.timeUnix counts them, so the
        // sender's next send falls due that many seconds sooner.
        ReflectionHelpers.setField(sender, "lastSentTime", (long) (MRGS.timeUnix() - seconds));
    }

    private static HttpRequest post(String url, String body) {
        return new HttpRequest.Builder().url(url)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, body)).build();
    }

    /**
     * The bodies sent to the path once they hold all the texts; the tracker sends its batches
     * when a game flushes them.
     */
    private String flushUntilSent(final String path, final String... texts) throws Exception {
        // Flushes on every poll, so events queued after an earlier flush also go out; returns null
        // until every text is found in the joined bodies, which await treats as not ready.
        return TestGame.await(() -> {
            Tracker.getInstance().flush();
            StringBuilder bodies = new StringBuilder();
            for (StandInServer.Request request : server.requests(path)) {
                bodies.append(request.body);
            }
            for (String text : texts) {
                if (!bodies.toString().contains(text)) {
                    return null;
                }
            }
            return bodies.toString();
        });
    }

    /**
     * Lets a test write only uploadFailed.
     */
    private abstract static class Delegate implements MRGSTransferManager.MRGSTransferManagerDelegate {
        @Override
        public void uploadFinished(String responseJson, MRGSMap request) {
        }
    }
}
