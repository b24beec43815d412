package ru.pelraro.mrgservice.ccpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.mrgservice.TestGame;
import standin.CoppaService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CcpaTest {

    private StandInServer server;
    private CoppaService geo;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestGame.server();
        // Installed before the SDK starts, so the country lookup made at start is answered.
        geo = CoppaService.install(server);
        // The CCPA singleton is made once per process: a new one, as in a new process.
        ReflectionHelpers.setStaticField(MRGSCCPA.class, "instance", null);
    }

    private void start() {
        activity = TestGame.start(TestGame.application(server), new Bundle());
        InneractiveAdManager.setUSPrivacyString(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void thePreferenceReachesTheAdSdkAtOnceAndAtTheNextStart() {
        start();
        // The default preference is share, and a new instance with it leaves the ad SDK's string
        // unset.
        MRGSCCPA ccpa = nextStart();
        assertEquals(MRGSCCPA.USER_PREFERENCE_SHARE, ccpa.getCCPAUserPreference());
        assertNull(InneractiveAdManager.getUSPrivacyString());

        ccpa.setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_NOT_SHARING);
        assertEquals("1YY-", InneractiveAdManager.getUSPrivacyString());
        // Cleared so the next assertion shows that a new instance re-applies the stored
        // preference.
        InneractiveAdManager.setUSPrivacyString(null);
        assertEquals(MRGSCCPA.USER_PREFERENCE_NOT_SHARING, nextStart().getCCPAUserPreference());
        assertEquals("1YY-", InneractiveAdManager.getUSPrivacyString());

        MRGSCCPA.getInstance(activity).setCCPAUserPreference(MRGSCCPA.USER_PREFERENCE_SHARE);
        assertEquals("1YN-", InneractiveAdManager.getUSPrivacyString());
    }

    @Test
    public void aStartInCaliforniaPutsTheUserUnderCcpaForGood() throws Exception {
        // Lower-case codes still put the user under CCPA.
        geo.locate("127.0.0.1", "us", "ca");
        start();

        TestGame.await(MRGSCCPA.getInstance(activity)::isUnderCCPA);
        // One country request only, and the result stays after the next start.
        assertEquals(1, server.requests("/country/").size());
        assertTrue(nextStart().isUnderCCPA());
    }

    @Test
    public void aStartElsewhereLeavesTheUserOutsideCcpa() throws Exception {
        geo.locate("127.0.0.1", "US", "NY");
        start();

        SharedPreferences state = activity.getSharedPreferences("mrgs.ccpa", Context.MODE_PRIVATE);
        // Waits for the stored key, since isUnderCCPA is also false before the lookup has
        // finished.
        TestGame.await(() -> state.contains("under_ccpa"));
        assertFalse(MRGSCCPA.getInstance(activity).isUnderCCPA());
    }

    /**
     * The CCPA singleton is made once per process: a new one, as the game's next start makes.
     */
    private MRGSCCPA nextStart() {
        ReflectionHelpers.setStaticField(MRGSCCPA.class, "instance", null);
        return MRGSCCPA.getInstance(activity);
    }
}
