/*
 * Checks, under Robolectric, that an invite link built by MRGSAppsFlyerLinkGenerator holds each
 * value set on its builder, and that a customer user id written through one AppsFlyerStorage is
 * read back by a new one made on the same application.
 */
package ru.pelraro.mrgservice.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mrgservice.analytics.internal.AppsFlyerStorage;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {

    @Test
    public void anInviteLinkCarriesWhatWasSet() {
        String link = MRGSAppsFlyerLinkGenerator.generateInviteUrl(RuntimeEnvironment.getApplication())
                .setChannel("mail")
                .setCampaign("summer")
                .setReferrerName("Ann")
                .addParameter("level", "7")
                .generateLink();

        // Only that each part appears is checked, not their order; the link is the assertion
        // message, so a failure shows it.
        for (String part : Arrays.asList("pid=af_app_invites", "af_channel=mail", "c=summer", "af_referrer_name=Ann", "level=7")) {
            assertTrue(link, link.contains(part));
        }
    }

    @Test
    public void theCustomerUserIdIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        new AppsFlyerStorage(app).setCustomerUserId("user-7");

        // A second instance reads it, so the id outlives the object that wrote it.
        assertEquals("user-7", new AppsFlyerStorage(app).getCustomerUserId());
    }
}
