/*
 * Checks how advertising campaigns reach MRGSAdvertImpl objects. A CrossPromoService installed on
 * the StandInServer answers campaign checks, and the game is started through TestGame. Each
 * advert's asynchronous checkCampaign is then awaited until it ends as content or as a loading
 * error. The server is made fresh before each test and stopped after it.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;
import standin.CrossPromoService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {

    private StandInServer server;
    private CrossPromoService crossPromo;

    @Before
    public void setUp() throws Exception {
        server = TestGame.server();
        crossPromo = CrossPromoService.install(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aCampaignReachesItsAdvertAndABadReplyItsError() throws Exception {
        // Only the campaign under this key is set at first, so the test adverts made later find
        // nothing under theirs until the roller campaign is set.
        crossPromo.setCampaign("iuas_check_campaign", new JSONObject().put("campaignId", 12).put("type", "banner"));
        TestGame.start(TestGame.application(server), new Bundle());
        // Index 0 is the advert the start created; the assertSame below shows that index 1 is the
        // one the factory makes next.
        MRGSAdvertImpl live = MRGSAdvertisingModule.getInstance().getAdvertising(0);
        live.checkCampaign();

        // Waits until the asynchronous check has filled in the content; campaignId comes back as
        // the Integer 12 that was set.
        MRGSMap content = TestGame.await(live::getContent);
        assertEquals(12, content.get("campaignId"));

        // No test campaign: the reply has no response.
        MRGSAdvertImpl test = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        assertSame(test, MRGSAdvertisingModule.getInstance().getAdvertising(1));
        test.checkCampaign();
        TestGame.await(test::hasLoadingError);
        assertNull(test.getContent());
        // Each advert keeps its own error flag, so the test advert's failure leaves the live
        // advert's flag unset.
        assertFalse(live.hasLoadingError());

        // A roller campaign is not supported.
        crossPromo.setCampaign("iuas_test_campaign", new JSONObject().put("campaignId", 13).put("type", "roller"));
        MRGSAdvertImpl roller = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        roller.checkCampaign();
        TestGame.await(roller::hasLoadingError);
        assertNull(roller.getContent());
        assertFalse(live.hasLoadingError());
    }
}
