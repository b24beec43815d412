/*
 * Provides MRGSNotificationCenter on top of Android's alarm, notification and package services.
 * The constructor settles the small and large push icons, then sets up push messaging and starts
 * the handler service. Local notifications live in the "mrgs_local_pushes" preferences as JSON
 * keyed by their id in decimal text. addLocalPush stores one and sets a wake-up alarm whose
 * PendingIntent comes from MRGSPushNotificationHandler.due; removeLocalPush deletes the entry and
 * cancels the alarm built by due for the same id. Turned-off ids are kept as keys in a second
 * preferences file, and the channel and group methods wrap NotificationManager, doing nothing or
 * answering empty or false below API 26.
 */
package ru.pelraro.mrgservice;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.internal.MRGSPushMessaging;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * The notification centre of Google and Huawei builds: local notifications kept in the app's
 * storage and shown by the system's alarm and notification services, and the push token of the
 * platform.
 */
class NotificationCenterDefault implements MRGSNotificationCenter {

    private static final String TAG = "NotificationCenterDefault";
    private static final String PUSHES = "mrgs_local_pushes";
    /**
     * Only a key's presence matters here: disableNotifications writes the key and
     * isNotificationsEnabled checks whether it exists.
     */
    private static final String DISABLED = "mrgs_disabled_notifications";
    /**
     * Read from the manifest meta-data as strings; a non-empty value there wins over the matching
     * option.
     */
    private static final String EXTRA_META_DATA_SMALL_ICON = "ru.pelraro.mrgservice.notifications.small_notification_icon";
    private static final String EXTRA_META_DATA_LARGE_ICON = "ru.pelraro.mrgservice.notifications.large_notification_icon";

    /**
     * The setters swap the delegate held inside each wrapper, so the getters return the same
     * wrapper object for the whole life of this instance.
     */
    @NonNull
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter localDelegate;
    @NonNull
    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper localGroupDelegate;
    @Nullable
    private final String pushIcon;
    @Nullable
    private final String pushLargeIcon;

    /**
     * The icons are taken from the manifest meta-data, else the "pushIcon" and "pushLargeIcon"
     * options, else the app's icon; the large icon falls back to the small one.
     */
    NotificationCenterDefault(@NonNull MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter localDelegate,
                              @NonNull MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper localGroupDelegate,
                              @Nullable Bundle options) {
        this.localDelegate = localDelegate;
        this.localGroupDelegate = localGroupDelegate;
        // The app context must already be set, because it is dereferenced on the next lines.
        Context context = MRGService.getAppContext();
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.d(TAG + " no meta-data");
        }
        String icon = icon(metaData, EXTRA_META_DATA_SMALL_ICON, options, "pushIcon");
        // An id of 0 means the app has no icon, so the name from the options is kept.
        int appIcon = context.getApplicationInfo().icon;
        if (MRGSStringUtils.isEmpty(icon) && appIcon != 0) {
            // Stores the resource entry name, not the numeric id; for example, an app icon
            // resource named ic_launcher yields "ic_launcher".
            icon = context.getResources().getResourceEntryName(appIcon);
        }
        String largeIcon = icon(metaData, EXTRA_META_DATA_LARGE_ICON, options, "pushLargeIcon");
        pushIcon = icon;
        // For example, with only pushIcon "a" in the options and no meta-data, both icons become
        // "a".
        pushLargeIcon = MRGSStringUtils.isEmpty(largeIcon) ? icon : largeIcon;
        // Null is reached only when no meta-data or option string was found and the app has no
        // icon.
        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "could not create push notification icon");
            MRGSLog.error(TAG + " could not create push notification icon");
        }
        // This runs after both icon fields are set.
        MRGSPushMessaging.init(options);
        MRGSPushMessaging.getInstance().initialize(context);
        MRGSPushNotificationHandler.runService();
    }

    @Nullable
    private static String icon(@Nullable Bundle metaData, @NonNull String metaDataKey, @Nullable Bundle options, @NonNull String optionKey) {
        // When options is null, the meta-data value is returned as it is, even if it is null or
        // empty; otherwise an empty meta-data value gives way to the option.
        String icon = metaData != null ? metaData.getString(metaDataKey) : null;
        return MRGSStringUtils.isEmpty(icon) && options != null ? options.getString(optionKey) : icon;
    }

    @Nullable
    @Override
    public String getPushIcon() {
        return pushIcon;
    }

    @Nullable
    @Override
    public String getPushLargeIcon() {
        return pushLargeIcon;
    }

    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate() {
        return localDelegate;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        // Null is passed to the wrapper rather than replacing it.
        localDelegate.setDelegate(delegate);
    }

    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        return localGroupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate) {
        localGroupDelegate.setDelegate(delegate);
    }

    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate() {
        // Remote delegates are static state in MRGSPushNotificationHandler, so every instance of
        // this class shares them.
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        MRGSPushNotificationHandler.setDelegate(delegate);
    }

    /**
     * Keeps the notification and sets its alarm; {@link MRGSPushNotificationHandler} shows it when
     * the alarm is due.
     */
    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        Context context = MRGService.getAppContext();
        // The notification is saved before its alarm is set; saving an id that already exists
        // overwrites the earlier JSON.
        storage(PUSHES).edit().putString(String.valueOf(notification.getId()), notification.asJsonString()).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock milliseconds from the epoch and wakes the device. From API
        // 19, set() may deliver the alarm later than the requested time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.getDate().getTime(),
                MRGSPushNotificationHandler.due(context, notification.getId()));
    }

    @Override
    public void removeLocalPush(int pushId) {
        Context context = MRGService.getAppContext();
        // Cancelling only matches when due builds the same PendingIntent for the id as it did in
        // addLocalPush.
        storage(PUSHES).edit().remove(String.valueOf(pushId)).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(MRGSPushNotificationHandler.due(context, pushId));
    }

    @Nullable
    @Override
    public MRGSPushNotification getLocalPush(int pushId) {
        // An id that isn't stored makes fromJson receive null.
        return MRGSPushNotification.fromJson(storage(PUSHES).getString(String.valueOf(pushId), null));
    }

    @SuppressWarnings("rawtypes")
    @NonNull
    @Override
    public MRGSList getAllLocalPushes() {
        MRGSList pushes = new MRGSList();
        // The cast works because this file holds only the strings that addLocalPush writes. getAll
        // gives no order, and any entry fromJson returns null for is skipped.
        for (Object json : storage(PUSHES).getAll().values()) {
            MRGSPushNotification push = MRGSPushNotification.fromJson((String) json);
            if (push != null) {
                pushes.add(push);
            }
        }
        return pushes;
    }

    @Override
    public void enableNotifications(int pushId) {
        // This works on any id, whether or not a notification with that id is stored.
        storage(DISABLED).edit().remove(String.valueOf(pushId)).apply();
    }

    @Override
    public void disableNotifications(int pushId) {
        storage(DISABLED).edit().putBoolean(String.valueOf(pushId), true).apply();
    }

    @Override
    public boolean isNotificationsEnabled(int pushId) {
        return !storage(DISABLED).contains(String.valueOf(pushId));
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        // Below API 24, NotificationManager has no areNotificationsEnabled, so the answer is true
        // without asking the system.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager(context).areNotificationsEnabled();
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannel channel) {
        // Notification channels exist only from API 26, and below that the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel systemChannel = new NotificationChannel(channel.getId(), channel.getName(), channel.getImportance());
            systemChannel.setDescription(channel.getDescription());
            systemChannel.setGroup(channel.getGroupId());
            // Creating a channel whose id already exists leaves its importance as it was; the
            // system updates only details such as the name and description.
            manager(context).createNotificationChannel(systemChannel);
        }
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannelsGroup channelGroup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(context).createNotificationChannelGroup(new NotificationChannelGroup(channelGroup.getId(), channelGroup.getName()));
        }
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        // Below API 26 this is always false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager(context).getNotificationChannel(channelId) != null;
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        // Looks the group up through the list of groups; below API 26 that list is empty, so the
        // answer is false.
        for (MRGSPushNotification.MRGSPushNotificationChannelsGroup group : getNotificationChannelGroups(context)) {
            if (group.getId().equals(groupId)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context) {
        List<MRGSPushNotification.MRGSPushNotificationChannel> channels = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (NotificationChannel systemChannel : manager(context).getNotificationChannels()) {
                // Copies each system channel into the SDK's channel type, carrying over its
                // description and group.
                MRGSPushNotification.MRGSPushNotificationChannel channel = new MRGSPushNotification.MRGSPushNotificationChannel(
                        systemChannel.getId(), systemChannel.getName(), systemChannel.getImportance());
                channel.setDescription(systemChannel.getDescription());
                channel.setGroupId(systemChannel.getGroup());
                channels.add(channel);
            }
        }
        return channels;
    }

    @NonNull
    @Override
    public List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context) {
        List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> groups = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (NotificationChannelGroup systemGroup : manager(context).getNotificationChannelGroups()) {
                groups.add(new MRGSPushNotification.MRGSPushNotificationChannelsGroup(systemGroup.getId(), systemGroup.getName()));
            }
        }
        return groups;
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If a channel with this id is created again, the system brings back its earlier
            // settings.
            manager(context).deleteNotificationChannel(channelId);
        }
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(context).deleteNotificationChannelGroup(groupId);
        }
    }

    @NonNull
    private static SharedPreferences storage(@NonNull String name) {
        // The storage opens in private mode through MRGService's app context, so the same
        // precondition as in the constructor applies.
        return MRGService.getSharedPreferences(name);
    }

    @NonNull
    private static NotificationManager manager(@NonNull Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
