/*
 * Checks how MRGSAuthenticationModule turns per-SDK bundles into sign-in singletons. Each bundle
 * is keyed by its SDK name, is marked enabled and may carry an id; a full start creates each
 * singleton with that id, and an enabled SDK with no id makes init return false. Before each test
 * the private static instance field of every sign-in class is set back to null, so a singleton
 * left by an earlier test cannot make a later assertion pass. The MyGames part also shows a remote
 * config value, fetched after the start, reaching the locale given to the login fragment.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.amazon.MRGSAmazon;
import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.facebook.MRGSFacebook;
import ru.pelraro.mrgservice.googlegames.MRGSGoogleGames;
import ru.pelraro.mrgservice.mygames.MRGSMyGames;
import ru.pelraro.mrgservice.vk.MRGSVK;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationModuleTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestGame.server();
        // Reflection is needed because the fields are private; without the reset, getInstance
        // would still return the previous test's object, and the GoogleGames null check in the
        // second test would fail.
        for (Class<?> sdk : new Class<?>[]{MRGSFacebook.class, MRGSGoogleGames.class, MRGSAmazon.class, MRGSVK.class, MRGSMyGames.class}) {
            Field instance = sdk.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theStartCreatesEachSignInAndTheConfigSetsTheMyGamesLanguage() throws Exception {
        Bundle modules = new Bundle();
        modules.putBundle("Facebook", sdk("appId", "fb-100"));
        modules.putBundle("GoogleGames", sdk("appId", "games-100"));
        modules.putBundle("Amazon", sdk());
        modules.putBundle("VK", sdk());
        modules.putBundle("MyGames", sdk("clientId", "client-1"));
        Activity activity = TestGame.start(TestGame.application(server), modules);

        assertEquals("fb-100", MRGSFacebook.getInstance().getAppSettings().getAppId());
        assertEquals("games-100", MRGSGoogleGames.getInstance().initParams.appId);
        assertTrue(MRGSAmazon.getInstance() != null && MRGSVK.getInstance() != null);

        // The next config fetch returns mygamesLocale 1, which the login below turns into the
        // locale en_US.
        server.setConfig(TestGame.APP_ID, new JSONObject().put("mygamesLocale", 1));
        // Told after the module, which listens from the start.
        AtomicReference<MRGSConfig> config = new AtomicReference<>();
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(config::set);
        MRGSRemoteConfig.getInstance().updateConfig();
        TestGame.await(config::get);
        // Passing null is enough here; the login adds a fragment to the started activity under the
        // tag MRGSMyGames, and its arguments carry the locale.
        MRGSMyGames.getInstance().login(null);
        Fragment login = TestGame.await(() -> activity.getFragmentManager().findFragmentByTag("MRGSMyGames"));
        assertEquals("en_US", login.getArguments().getString("locale"));
    }

    @Test
    public void anEnabledSignInWithoutItsIdFailsTheStart() {
        Bundle modules = new Bundle();
        modules.putBundle("Facebook", sdk());
        modules.putBundle("GoogleGames", sdk("appId", "games-100"));
        // Facebook is enabled with no appId, so init returns false, and no GoogleGames singleton
        // is left behind even though its bundle has an appId.
        assertFalse(new MRGSAuthenticationModule().init(MRGService.instance(), new Bundle(), modules));
        assertNull(MRGSGoogleGames.getInstance());

        modules.clear();
        modules.putBundle("MyGames", sdk());
        // This time the application bundle from TestGame is passed, and the MyGames failure is
        // recorded in MRGSIntegrationCheck with the message asserted below.
        assertFalse(new MRGSAuthenticationModule().init(MRGService.instance(), TestGame.application(server), modules));
        assertTrue(MRGSIntegrationCheck.getInstance().toString().contains("MRGSMyGames enabled but clientId is empty"));
    }

    /**
     * An enabled SDK's bundle, with the setting given (a key and its value), if any.
     */
    private static Bundle sdk(String... setting) {
        Bundle bundle = new Bundle();
        bundle.putString("enable", "true");
        // Only exactly two strings, a key and its value, are stored; any other argument count
        // gives a bundle holding only enable.
        if (setting.length == 2) {
            bundle.putString(setting[0], setting[1]);
        }
        return bundle;
    }
}
