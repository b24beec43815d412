/*
 * Drives one full MRGService start on a Robolectric activity with an app id and a server address.
 * It then checks the modules the start registers, the app context, the host URLs built from the
 * address, the settings file the start writes, and how the service follows the current activity
 * through its lifecycle.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceTest {

    @Test
    public void startInitsModulesKeepsSettingsAndFollowsTheActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        Bundle app = new Bundle();
        app.putString(MRGSApplication.APP_ID_KEY, "42");
        app.putString(MRGSHost.SERVER_KEY, "http://127.0.0.1:9/");

        MRGService service = MRGService.service(activity, app, new Bundle());

        assertTrue(MRGService.isInitialized());
        List<String> modules = new ArrayList<>();
        for (MRGSModule module : service.getModules()) {
            modules.add(module.getName() + " " + module.getVersionString());
        }
        // The list is compared in the order getModules returns, so a change in registration order
        // fails this assert.
        assertEquals(Arrays.asList("MRGSAdvertisingModule 4.12.1:11330", "MRGSAuthenticationModule 4.12.1:11330",
                "MRGSFirebaseModule 4.12.1:11330", "MRGSRecommendationsModule 4.12.1:11330",
                "MRGSSupportModule 4.12.1:11330"), modules);
        assertTrue(MRGSSupportModule.isInitialized());
        assertSame(activity.getApplication(), MRGService.getAppContext());
        assertEquals("42", MRGSApplication.instance().getAppId());
        assertEquals("http://127.0.0.1:9/api/42/config/", MRGService.getMRGSHost().getConfig("42"));
        assertEquals("127.0.0.1:9/", MRGService.getMRGSHost().getHost());

        MRGSSettings settings = new MRGSSettings();
        // A fresh MRGSSettings reads back what the start wrote, showing the server address is
        // saved to the settings file.
        settings.readSettingFile(activity);
        assertEquals("http://127.0.0.1:9/", settings.getOptions().getString(MRGSHost.SERVER_KEY));

        assertSame(activity, service.getCurrentActivity());
        // Running the activity through to destroy clears the current activity to null.
        controller.start().resume().pause().stop().destroy();
        assertNull(service.getCurrentActivity());
        // The same application starts once.
        assertSame(service, MRGService.service(activity, app, new Bundle()));
    }
}
