/*
 * Runs GameActivity under Robolectric against a local server that knows app "100" and its secret
 * and holds a config for it. The test passes when the Activity's config listener fires within 20
 * seconds.
 */
package ru.pelraro.mrgservice.example;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Runs the example game under Robolectric, the Android host here, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start().addApp("100", "secret-100");
        server.setConfig("100", new JSONObject().put("platformTitle", "android").put("testProject", true));
        // This must come before buildActivity, since onCreate copies the field into the
        // application bundle.
        GameActivity.server = server.url();
        try {
            Robolectric.buildActivity(GameActivity.class).setup();
            assertTrue(GameActivity.configured.await(20, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }
}
