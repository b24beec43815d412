/*
 * Turns scheduled local notifications into system notifications and routes their events to the
 * game's delegates. An alarm built by due fires onReceive, which sets up the notification centre
 * through center, takes the stored notification off the schedule and shows it through show. The
 * shown notification keeps its JSON both in its extras and in the tap intent of
 * MRGSPushNotificationActivity, which calls opened to tell the local delegates. The delegate
 * wrappers queue events in Events until the game sets a delegate, so events that come before the
 * game is running are delivered later.
 */
package ru.pelraro.mrgservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Shows the local notifications when their alarm is due (it is the alarm's receiver), and tells the
 * delegates of the notifications shown and opened.
 */
public class MRGSPushNotificationHandler extends BroadcastReceiver {

    private static final String TAG = "MRGSPushNotificationHandler";
    private static final String DEFAULT_CHANNEL_ID = "mrgs_default";
    private static final String EXTRA_ID = "mrgs_push_id";
    static final String EXTRA_PUSH = "mrgs_push";
    static final String EXTRA_GROUP = "mrgs_push_group";

    /**
     * Static and created with the class, so events told before setDelegate stay queued for the
     * life of the process.
     */
    private static final MRGSPushNotificationDelegateWrappter remoteDelegate = new MRGSPushNotificationDelegateWrappter("Remote");

    /**
     * Told of single notifications.
     */
    public interface MRGSPushNotificationExDelegate {
        /**
         * The notification was shown.
         */
        void receivedNotification(@NonNull MRGSPushNotification notification);

        /**
         * The user opened the notification.
         */
        void clickOnNotification(@NonNull MRGSPushNotification notification);
    }

    /**
     * Told of groups of notifications.
     */
    public interface MRGSPushNotificationExGroupDelegate {
        /**
         * The user opened the group; the notifications are those of the group still shown.
         */
        void clickOnNotificationGroup(@NonNull String group, @NonNull List<MRGSPushNotification> notifications);
    }

    /**
     * Keeps the game's delegate; what happens before the game sets one (as when a notification
     * opens the game) is told to it when it is set.
     */
    private static final class Events<D> {
        private final String tag;
        /**
         * Events told while no delegate is set, in their order; they run and are dropped on the
         * next non-null setDelegate. Setting null keeps the queue, and later events queue again.
         */
        private final List<Consumer<D>> pending = new ArrayList<>();
        @Nullable
        private D delegate;

        Events(String tag) {
            this.tag = tag;
        }

        /**
         * Synchronized with tell, so an event told from another thread either lands in pending
         * before the replay or goes straight to the new delegate. The replay runs inside the lock,
         * so another thread's tell waits until it ends.
         */
        synchronized void setDelegate(@Nullable D delegate) {
            this.delegate = delegate;
            if (delegate != null) {
                for (Consumer<D> event : pending) {
                    event.accept(delegate);
                }
                pending.clear();
            }
        }

        /**
         * Every event is logged when told, whether it is delivered now or queued.
         */
        synchronized void tell(@NonNull String what, @NonNull Consumer<D> event) {
            MRGSLog.v(TAG + " " + tag + " " + what);
            if (delegate != null) {
                event.accept(delegate);
            } else {
                pending.add(event);
            }
        }
    }

    public static class MRGSPushNotificationDelegateWrappter implements MRGSPushNotificationExDelegate {
        private final Events<MRGSPushNotificationExDelegate> events;

        public MRGSPushNotificationDelegateWrappter(String tag) {
            events = new Events<>(tag);
        }

        public void setDelegate(@Nullable MRGSPushNotificationExDelegate delegate) {
            events.setDelegate(delegate);
        }

        @Override
        public void receivedNotification(@NonNull MRGSPushNotification notification) {
            // The lambda captures the notification, so a queued event later hands the delegate the
            // same object.
            events.tell("received " + notification.getId(), delegate -> delegate.receivedNotification(notification));
        }

        @Override
        public void clickOnNotification(@NonNull MRGSPushNotification notification) {
            events.tell("opened " + notification.getId(), delegate -> delegate.clickOnNotification(notification));
        }
    }

    public static class MRGSPushNotificationGroupDelegateWrapper implements MRGSPushNotificationExGroupDelegate {
        private final Events<MRGSPushNotificationExGroupDelegate> events;

        public MRGSPushNotificationGroupDelegateWrapper(String tag) {
            events = new Events<>(tag);
        }

        public void setDelegate(@Nullable MRGSPushNotificationExGroupDelegate delegate) {
            events.setDelegate(delegate);
        }

        @Override
        public void clickOnNotificationGroup(@NonNull String group, @NonNull List<MRGSPushNotification> notifications) {
            events.tell("opened group " + group, delegate -> delegate.clickOnNotificationGroup(group, notifications));
        }
    }

    /**
     * The delegate of remote notifications.
     */
    @NonNull
    public static MRGSPushNotificationExDelegate getDelegate() {
        return remoteDelegate;
    }

    public static void setDelegate(@Nullable MRGSPushNotificationExDelegate delegate) {
        remoteDelegate.setDelegate(delegate);
    }

    /**
     * Starts the service that sets the alarms of the scheduled notifications again (the system
     * drops them on a reboot).
     */
    public static void runService() {
        Context context = MRGService.getAppContext();
        try {
            context.startService(new Intent(context, MRGSPushNotificationService.class));
        } catch (RuntimeException e) {
            // The system refuses it while the app is in the background.
            MRGSLog.error(TAG + " cannot start the service", e);
        }
    }

    /**
     * The alarm that shows the local notification of this id.
     */
    @NonNull
    static PendingIntent due(@NonNull Context context, int pushId) {
        // The extra lets onReceive look the notification up; the request code is the id too, so
        // each id has its own PendingIntent, and scheduling id 7 twice updates the one intent
        // instead of adding a second.
        Intent intent = new Intent(context, MRGSPushNotificationHandler.class).putExtra(EXTRA_ID, pushId);
        return PendingIntent.getBroadcast(context, pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable());
    }

    /**
     * The notification centre, set up from the last start's settings when the system started the
     * app for a notification; null when it cannot show notifications.
     */
    @Nullable
    static MRGSNotificationCenter center(@NonNull Context context) {
        // When the system starts the process only for an alarm or a tap, no app context is set
        // yet; this one lets the centre initialise.
        if (MRGService.getAppContext() == null) {
            MRGService.setAppContext(context);
        }
        // Initialisation can still fail, hence the second check before handing out the instance.
        if (!MRGSNotificationCenterImpl.isInitialized()) {
            MRGSNotificationCenterImpl.initialize();
        }
        return MRGSNotificationCenterImpl.isInitialized() ? MRGSNotificationCenterImpl.getInstance() : null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        MRGSNotificationCenter center = center(context);
        // A missing extra reads as id 0.
        int pushId = intent.getIntExtra(EXTRA_ID, 0);
        MRGSPushNotification push = center != null ? center.getLocalPush(pushId) : null;
        if (push == null) {
            MRGSLog.error(TAG + " cannot show local push " + pushId);
            return;
        }
        // Removed before the enabled check, so a disabled notification also leaves the schedule
        // and is not shown later.
        center.removeLocalPush(pushId);
        if (!center.isNotificationsEnabled(pushId)) {
            MRGSLog.d(TAG + " local push " + pushId + " is disabled");
            return;
        }
        // The local delegate hears only of notifications that were actually shown.
        if (show(context, center, push)) {
            center.getLocalDelegate().receivedNotification(push);
        }
    }

    /**
     * Shows the notification through the system; one of a group also shows the group's summary.
     * False when it has no icon to show.
     */
    static boolean show(@NonNull Context context, @NonNull MRGSNotificationCenter center, @NonNull MRGSPushNotification push) {
        // The notification's own icon name wins over the centre's; with no small icon found,
        // nothing is shown, since Android needs one.
        int smallIcon = imageId(context, push.getIcon() != null ? push.getIcon() : center.getPushIcon());
        if (smallIcon == 0) {
            MRGSLog.error(TAG + " no icon to show " + push);
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Serialised once and stored both in the tap intent and in the notification's extras;
        // opened reads the extras back from the shown notifications to rebuild a group's members.
        String json = push.asJsonString();
        Notification.Builder builder = builder(context, manager, push.getChannelId())
                .setSmallIcon(smallIcon)
                .setContentTitle(push.getTitle())
                .setContentText(push.getMessage())
                .setWhen(push.getDate().getTime())
                .setAutoCancel(true)
                .setContentIntent(opening(context, push.getId(), EXTRA_PUSH, json));
        builder.getExtras().putString(EXTRA_PUSH, json);
        int largeIcon = imageId(context, push.getLargeIcon() != null ? push.getLargeIcon() : center.getPushLargeIcon());
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        String group = push.getGroup();
        if (group != null) {
            builder.setGroup(group);
        }
        // The system id is the notification's id, so a later one of the same id replaces the one
        // shown.
        manager.notify(push.getId(), builder.build());
        if (group != null) {
            // The summary uses the group name as tag with id 0, so each group has one summary,
            // refreshed by every member's show; its tap carries the group name under EXTRA_GROUP,
            // with a request code taken from the name.
            manager.notify(group, 0, builder(context, manager, push.getChannelId())
                    .setSmallIcon(smallIcon)
                    .setGroup(group)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                    .setContentIntent(opening(context, group.hashCode(), EXTRA_GROUP, group))
                    .build());
        }
        return true;
    }

    /**
     * Tells the local delegates that the user opened the notification or the group of the intent.
     */
    static void opened(@NonNull Context context, @NonNull Intent intent) {
        MRGSNotificationCenter center = center(context);
        if (center == null) {
            return;
        }
        // opening puts either EXTRA_PUSH (a single notification) or EXTRA_GROUP (a group summary)
        // in the intent, so one of these two steps acts on a tap.
        MRGSPushNotification push = MRGSPushNotification.fromJson(intent.getStringExtra(EXTRA_PUSH));
        if (push != null) {
            center.getLocalDelegate().clickOnNotification(push);
        }
        String group = intent.getStringExtra(EXTRA_GROUP);
        // getActiveNotifications needs Android 6, so below it a group tap tells no delegate.
        // Members are rebuilt from the JSON in each shown notification's extras; the summary has
        // none, and members of other groups are skipped.
        if (group != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            List<MRGSPushNotification> pushes = new ArrayList<>();
            for (StatusBarNotification shown : manager.getActiveNotifications()) {
                MRGSPushNotification member = MRGSPushNotification.fromJson(shown.getNotification().extras.getString(EXTRA_PUSH));
                if (member != null && group.equals(member.getGroup())) {
                    pushes.add(member);
                }
            }
            center.getLocalGroupDelegate().clickOnNotificationGroup(group, pushes);
        }
    }

    @SuppressWarnings("deprecation")
    @NonNull
    private static Notification.Builder builder(@NonNull Context context, @NonNull NotificationManager manager, @Nullable String channelId) {
        // Before Android 8 there are no channels, so the channel id is not used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new Notification.Builder(context);
        }
        // With no channel given, the default channel named after the app is created on each call;
        // creating it again under the same id adds no second channel.
        if (channelId == null) {
            channelId = DEFAULT_CHANNEL_ID;
            CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            manager.createNotificationChannel(new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new Notification.Builder(context, channelId);
    }

    /**
     * Opens the game through {@link MRGSPushNotificationActivity}, which tells the delegates.
     */
    @NonNull
    private static PendingIntent opening(@NonNull Context context, int requestCode, @NonNull String extra, @NonNull String value) {
        // The action is the extra's name, so a single notification's intent and a group's intent
        // never match one PendingIntent, even when the push id equals the group name's hash code.
        Intent intent = new Intent(context, MRGSPushNotificationActivity.class)
                .setAction(extra)
                .putExtra(extra, value)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT puts the new extras in a matching PendingIntent, so a tap carries
        // the latest JSON.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable());
    }

    /**
     * The id of the drawable, else the mipmap, of this entry name; 0 when there is none.
     */
    private static int imageId(@NonNull Context context, @Nullable String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        // getIdentifier gives 0 when no such resource exists; only then is the mipmap tried.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? id : context.getResources().getIdentifier(name, "mipmap", context.getPackageName());
    }

    private static int immutable() {
        // FLAG_IMMUTABLE exists from Android 6; older versions get no extra flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
