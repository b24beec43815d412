package ru.pelraro.mrgservice;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Local and remote push notifications: the game reaches it through
 * {@link MRGSNotificationCenterImpl#getInstance()}.
 */
public interface MRGSNotificationCenter {

    /**
     * The entry name of the drawable or mipmap shown as the notifications' small icon.
     */
    @Nullable
    String getPushIcon();

    /**
     * The entry name of the drawable or mipmap shown as the notifications' large icon.
     */
    @Nullable
    String getPushLargeIcon();

    /**
     * The handler calls it without a null check when a notification is shown or opened, so it must
     * never return null.
     */
    MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate();

    void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate);

    /**
     * Called without a null check when a group is opened.
     */
    MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate();

    void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate);

    MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate();

    void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate);

    /**
     * Schedules the notification for its date; one of the same id is replaced.
     */
    void addLocalPush(@NonNull MRGSPushNotification notification);

    /**
     * The handler also calls it when the alarm fires, so a due notification is no longer
     * scheduled.
     */
    void removeLocalPush(int pushId);

    /**
     * The scheduled notification of this id, or null.
     */
    @Nullable
    MRGSPushNotification getLocalPush(int pushId);

    /**
     * The scheduled notifications, as MRGSPushNotification.
     */
    @SuppressWarnings("rawtypes")
    @NonNull
    MRGSList getAllLocalPushes();

    void enableNotifications(int pushId);

    /**
     * Notifications of this id are no longer shown.
     */
    void disableNotifications(int pushId);

    /**
     * Checked when the alarm fires; a disabled notification leaves the schedule without being
     * shown.
     */
    boolean isNotificationsEnabled(int pushId);

    /**
     * Whether the user lets the app show notifications.
     */
    boolean areNotificationsEnabled(@NonNull Context context);

    void createNotificationChannel(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannel channel);

    void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannelsGroup channelGroup);

    boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId);

    boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId);

    @NonNull
    List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context);

    @NonNull
    List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context);

    void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId);

    void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId);
}
