/*
 * Tests how MRGSDevice picks the OpenUDID, and how the advertising and vendor id wrappers choose
 * their sources from the billing option, with the Play services and HMS identifier classes
 * answering as each test sets them. The identifier clients keep static singletons, so freshProcess
 * clears them and the in-memory OpenUDID before each test, and servicesAnswer restores the library
 * answers after it. start runs MRGService.service with a given billing value. openUDID then asks
 * MRGSDevice for the id and pumps the main looper until the callback answers.
 */
package ru.pelraro.mrgservice.internal.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.identifier.advertising.GoogleAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import ru.pelraro.mrgservice.internal.identifier.vendor.GoogleVendorIdClient;
import ru.pelraro.mrgservice.internal.identifier.vendor.HuaweiVendorIdClient;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifiersTest {

    /**
     * Set by start, or set directly by a test that skips start, and passed to the id clients.
     */
    private Context context;

    /**
     * Each test runs as a fresh process would: no id fetched or cached yet.
     */
    @Before
    public void freshProcess() {
        for (Class<?> type : new Class<?>[]{GoogleAdvertisingIdClient.class, HuaweiAdvertisingIdClient.class,
                GoogleVendorIdClient.class, HuaweiVendorIdClient.class, AdvertisingIdClientWrapper.class,
                VendorIdClientWrapper.class}) {
            // Each listed class must have a static field named instance, or the reset fails.
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        OpenUDID.getInstance().setUDID(null);
    }

    @After
    public void servicesAnswer() {
        // Puts back a working advertising id, untracked-limit off and the default AppSet answer,
        // which a null answer selects.
        com.google.android.gms.ads.identifier.AdvertisingIdClient.setFailure(null);
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setLimitAdTracking(false);
        AppSet.setAnswer(null);
    }

    @Test
    public void openUDIDIsNullBeforeTheStartThenTakesCacheThenStoredIdThenAdvertisingIdThenVendorIdThenDeviceId() throws Exception {
        // Without an application context, getOpenUDID gives null instead of an id.
        ReflectionHelpers.setStaticField(MRGService.class, "appContext", null);
        assertNull(openUDID());
        // Both Google sources fail, so the first lookup falls back to the device id, which the
        // next check finds stored under OpenUdid.
        com.google.android.gms.ads.identifier.AdvertisingIdClient.setFailure(new IOException("no Play services"));
        AppSet.setAnswer(Tasks.<AppSetIdInfo>forException(new IOException("no Play services")));
        start("google");

        String deviceId = openUDID();
        assertEquals(MRGS.getUserDefaults("OpenUdid", null), deviceId);
        // The vendor source answers again, yet the same id comes back, because the in-memory value
        // is used first.
        AppSet.setAnswer(null);
        assertEquals(deviceId, openUDID());

        // Clearing only the in-memory id lets the vendor id through, ahead of the stored device
        // id.
        OpenUDID.getInstance().setUDID(null);
        String vendorId = AppSet.getClient(context).getAppSetIdInfo().getResult().getId();
        assertEquals(vendorId, openUDID());

        // The advertising id now answers, but the vendor id is still given; only clearing
        // open_udid_cache below lets the advertising id through, so that cache is read before both
        // sources.
        com.google.android.gms.ads.identifier.AdvertisingIdClient.setFailure(null);
        OpenUDID.getInstance().setUDID(null);
        assertEquals(vendorId, openUDID());

        // commit() writes at once, so the next lookup sees the empty cache.
        MRGService.getSharedPreferences("open_udid_cache").edit().clear().commit();
        OpenUDID.getInstance().setUDID(null);
        assertEquals(com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId(),
                openUDID());
    }

    @Test
    public void billingOptionChoosesTheIdSources() throws Exception {
        // facebook-cloud gives the device id kept under fbid, and neither wrapper offers an id.
        start("facebook-cloud");
        String deviceId = openUDID();
        assertEquals(MRGS.getUserDefaults("fbid", null), deviceId);
        assertNull(AdvertisingIdClientWrapper.getClient().getInfo(context).getId());
        assertNull(VendorIdClientWrapper.getClient().getInfo(context).getId());

        String googleAdId = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        String huaweiAdId = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        // The two advertising ids differ, so each billing case below shows which library it read.
        assertNotEquals(googleAdId, huaweiAdId);
        assertIds("google", googleAdId, AppSet.getClient(context).getAppSetIdInfo().getResult().getId());
        assertIds("huawei", huaweiAdId,
                com.huawei.hms.opendevice.OpenDevice.getOpenDeviceClient(context).getOdid().getResult().getId());
        // samsung reads the Google advertising id and has no vendor source; with no billing option
        // both ids are null.
        assertIds("samsung", googleAdId, null);
        assertIds(null, null, null);
    }

    @Test
    public void vendorIdLookupGivesUpAfter15Seconds() throws Exception {
        // No start here: the client is used directly with the application context.
        context = RuntimeEnvironment.getApplication();
        // A task that is never completed while the first lookup waits.
        TaskCompletionSource<AppSetIdInfo> never = new TaskCompletionSource<>();
        AppSet.setAnswer(never.getTask());
        IdClient client = GoogleVendorIdClient.getClient();
        // The wait is real time, so this test takes at least fifteen seconds.
        long started = System.nanoTime();
        try {
            client.getInfo(context);
            fail();
        } catch (TimeoutException expected) {
            assertTrue(System.nanoTime() - started >= TimeUnit.SECONDS.toNanos(15));
        }
        // After the timeout the client holds no id.
        assertNull(client.getId());

        // Nothing was kept: a later lookup asks again, once the service has answered.
        AppSet.setAnswer(null);
        // The old task is completed with late only after the default answer is back, so getting
        // the default AppSet id and not late shows that the new lookup waited on a new task.
        never.setResult(new AppSetIdInfo("late"));
        assertEquals(AppSet.getClient(context).getAppSetIdInfo().getResult().getId(), client.getInfo(context).getId());
    }

    @Test
    public void allZeroIdCountsAsNoId() throws Exception {
        // With ad tracking limited, the HMS advertising id counts as none, so openUDID falls
        // through to the ODID.
        com.huawei.hms.ads.identifier.AdvertisingIdClient.setLimitAdTracking(true);
        start("huawei");
        String odid = com.huawei.hms.opendevice.OpenDevice.getOpenDeviceClient(context).getOdid().getResult().getId();

        assertEquals(odid, openUDID());
        // The wrapper keeps IdClient.INVALID_ID, which DeviceUtils reports as no advertising id.
        assertEquals(IdClient.INVALID_ID, AdvertisingIdClientWrapper.getClient().getId());
        assertNull(DeviceUtils.getAdvertisingId());
        assertFalse(DeviceUtils.hasAdvertisingId());
        assertEquals(odid, DeviceUtils.getVendorId());
        assertTrue(DeviceUtils.hasVendorId());
    }

    private void start(String billing) {
        // The activity is only created, not resumed; its application context feeds the id clients.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        context = activity.getApplicationContext();
        Bundle app = new Bundle();
        // The application bundle carries only app id 42 and the billing value, and the modules
        // bundle is empty.
        app.putString(MRGSApplication.APP_ID_KEY, "42");
        app.putString("billing", billing);
        MRGService.service(activity, app, new Bundle());
    }

    /**
     * What the game gets from MRGSDevice.getOpenUDID, called on the UI thread as a game calls it.
     */
    private static String openUDID() throws InterruptedException {
        // Results are wrapped in one-element arrays because LinkedBlockingQueue refuses null, and
        // a null id must still end the wait.
        final BlockingQueue<String[]> results = new LinkedBlockingQueue<>();
        MRGSDevice.instance().getOpenUDID(openUDID -> results.add(new String[]{openUDID}));
        // 1000 polls of 10 ms give the callback about ten seconds, idling the main looper between
        // polls so work queued there can run.
        for (int i = 0; i < 1000; i++) {
            String[] result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result[0];
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no OpenUDID");
    }

    /**
     * Inits both wrappers with the billing option, leaving it out when null, then checks each
     * wrapper's id with billing as the failure message.
     */
    private void assertIds(String billing, String advertisingId, String vendorId) throws Exception {
        Bundle options = new Bundle();
        if (billing != null) {
            options.putString("billing", billing);
        }
        AdvertisingIdClientWrapper.init(options);
        VendorIdClientWrapper.init(options);
        assertEquals(billing, advertisingId, AdvertisingIdClientWrapper.getClient().getInfo(context).getId());
        assertEquals(billing, vendorId, VendorIdClientWrapper.getClient().getInfo(context).getId());
    }
}
