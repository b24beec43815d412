/*
 * Exercises MRGSNotificationCenterImpl through Robolectric's alarm and notification shadows. A
 * local push is scheduled as an alarm at its date; firing the alarm and idling the main looper
 * posts the notification and tells the local delegate, and opening MRGSPushNotificationActivity
 * with the notification's intent acts as a tap. The billing option in the start options picks the
 * push platform, and with facebook-cloud schedules go to AppToUserNotificationSender instead of
 * alarms. The center and the sender are shared across tests, so the helper clears the delegate's
 * list when setting it, and the cloud test counts only the sender entries added after its start.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import ru.pelraro.mrgservice.internal.MRGSPushMessaging;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    /**
     * The game has no icon of its own here: it names one of Android's.
     */
    private static final String ICON = "android:drawable/sym_def_app_icon";

    /**
     * The Robolectric application; the two shadows below read the alarms and notifications it
     * posts.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Start options with the test app id, a local server address on port 9, the given billing
     * platform and the system icon.
     */
    private static Bundle options(String billing) {
        Bundle options = new Bundle();
        options.putString(MRGSApplication.APP_ID_KEY, TestGame.APP_ID);
        options.putString(MRGSHost.SERVER_KEY, "http://127.0.0.1:9/");
        options.putString("billing", billing);
        options.putString("pushIcon", ICON);
        return options;
    }

    /**
     * A push due inSeconds from now; a negative value gives a date in the past.
     */
    private static MRGSPushNotification push(int id, long inSeconds) {
        return new MRGSPushNotification(id, "Energy", "Your energy is full", new Date(System.currentTimeMillis() + inSeconds * 1000));
    }

    /**
     * What the game's local delegate is told from now on.
     */
    private static List<String> told(MRGSNotificationCenter center) {
        List<String> told = new ArrayList<>();
        center.setLocalDelegate(new MRGSPushNotificationHandler.MRGSPushNotificationExDelegate() {
            @Override
            public void receivedNotification(MRGSPushNotification notification) {
                told.add("shown " + notification.getId());
            }

            @Override
            public void clickOnNotification(MRGSPushNotification notification) {
                told.add("opened " + notification.getId() + " " + notification.getDeveloperPayload().get("level"));
            }
        });
        told.clear(); // what earlier tests showed
        return told;
    }

    @Test
    public void localPushIsListedShownWhenDueOpenedAndRemoved() {
        TestGame.start(options("google"), new Bundle());
        MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
        List<String> told = told(center);
        MRGSPushNotification push = push(7, 3600);
        push.setDeveloperPayload(new MRGSMap("level", 3));

        center.addLocalPush(push);
        assertEquals(1, center.getAllLocalPushes().size());
        assertEquals("Energy", center.getLocalPush(7).getTitle());
        // Adding a push schedules an alarm whose trigger time is exactly the push date, and
        // nothing is shown yet.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(push.getDate().getTime(), alarm.getTriggerAtMs());
        assertTrue(notifications.getAllNotifications().isEmpty());

        // The main looper is idled after firing, so work queued there has run before the checks.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications.getNotification(7);
        assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
        // Once shown, the push is no longer listed.
        assertTrue(center.getAllLocalPushes().isEmpty());
        // Opening the activity with the intent saved in the notification's PendingIntent acts as a
        // tap, which tells the delegate "opened" with the payload's level 3.
        Robolectric.buildActivity(MRGSPushNotificationActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).create();
        assertEquals(Arrays.asList("shown 7", "opened 7 3"), told);

        center.addLocalPush(push(8, 60));
        center.removeLocalPush(8);
        assertNull(center.getLocalPush(8));
        // Removing a push also cancels its alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void disabledIdsAreNotShown() {
        TestGame.start(options("google"), new Bundle());
        MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
        // Id 9 is disabled before either push is added; after all alarms fire, 9 is not shown
        // while 10 is.
        center.disableNotifications(9);
        center.addLocalPush(push(9, 60));
        center.addLocalPush(push(10, 60));

        // Fires every scheduled alarm, in whatever order they come, until none are left.
        while (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(9));
        assertNotNull(notifications.getNotification(10));
        assertFalse(center.isNotificationsEnabled(9));
        center.enableNotifications(9);
        assertTrue(center.isNotificationsEnabled(9));
    }

    @Test
    public void aPushWithNoIconIsNeitherShownNorToldAsShown() {
        Bundle options = options("google");
        // A name that resolves to no drawable.
        options.putString("pushIcon", "no_such_icon");
        TestGame.start(options, new Bundle());
        MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
        List<String> told = told(center);
        center.addLocalPush(push(11, 60));

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(11));
        // Without an icon, the push is dropped without telling the delegate.
        assertTrue(told.isEmpty());
    }

    @Test
    public void channelsAndGroupsRoundTrip() {
        TestGame.start(options("google"), new Bundle());
        MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
        center.createNotificationChannelGroup(context, new MRGSPushNotification.MRGSPushNotificationChannelsGroup("events", "Events"));
        MRGSPushNotification.MRGSPushNotificationChannel channel =
                new MRGSPushNotification.MRGSPushNotificationChannel("energy", "Energy", NotificationManager.IMPORTANCE_HIGH);
        // The channel joins the group created above, which is what getGroupId reports back.
        channel.setGroupId("events");
        center.createNotificationChannel(context, channel);

        assertTrue(center.isNotificationChannelExists(context, "energy"));
        assertTrue(center.isNotificationGroupExists(context, "events"));
        MRGSPushNotification.MRGSPushNotificationChannel listed = center.getNotificationChannels(context).get(0);
        assertEquals("energy events " + NotificationManager.IMPORTANCE_HIGH,
                listed.getId() + " " + listed.getGroupId() + " " + listed.getImportance());
        assertEquals("Events", center.getNotificationChannelGroups(context).get(0).getName());

        center.deleteNotificationChannel(context, "energy");
        center.deleteNotificationChannelGroup(context, "events");
        assertFalse(center.isNotificationChannelExists(context, "energy"));
        assertFalse(center.isNotificationGroupExists(context, "events"));
    }

    @Test
    public void facebookCloudSchedulesInSecondsAndDropsPastDates() {
        TestGame.start(options("facebook-cloud"), new Bundle());
        MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
        // The sender's list is static and may hold entries from earlier tests, so only entries
        // from this index on count.
        int before = AppToUserNotificationSender.getScheduled().size();

        center.addLocalPush(push(1, 3600));
        // A date a minute in the past is not scheduled, so only push 1 adds an entry.
        center.addLocalPush(push(2, -60));

        List<Bundle> scheduled = AppToUserNotificationSender.getScheduled();
        assertEquals(before + 1, scheduled.size());
        // time_interval is the number of seconds from now to the date: 3600 at scheduling, or 3599
        // if a second boundary passes between making the push and scheduling it.
        int interval = scheduled.get(before).getInt("time_interval");
        assertTrue(String.valueOf(interval), interval >= 3599 && interval <= 3600);
    }

    @Test
    public void pushTokenComesFromThePlatformTheBillingOptionPicks() throws Exception {
        TestGame.start(options("google"), new Bundle());
        List<String> tokens = new ArrayList<>();
        // Each billing option re-initializes the center and asks push messaging for a token; three
        // distinct tokens show three different platforms.
        for (String billing : new String[]{"google", "huawei", "facebook-cloud"}) {
            assertTrue(MRGSNotificationCenterImpl.initialize(options(billing)));
            AtomicReference<String> token = new AtomicReference<>();
            MRGSPushMessaging.getInstance().getToken(token::set);
            tokens.add(TestGame.await(token::get));
        }
        // For facebook-cloud, the token is the current Facebook user's id.
        assertEquals(com.facebook.AccessToken.getCurrentAccessToken().getUserId(), tokens.get(2));
        assertEquals(3, new HashSet<>(tokens).size());
    }
}
