/*
 * Schedules notifications through the Facebook cloud-gaming app-to-user sender and stands in for
 * the notification-center interface there. The constructor first resolves icon resource names from
 * manifest meta-data, then the options bundle, then (for the small icon only) the app's launcher
 * icon. After that it initializes push messaging and starts the handler service. Only addLocalPush
 * does real work: it computes a delay in seconds, picks a bitmap from the push's icons or the
 * resolved ones, and schedules it with this object as the GraphRequest callback. The other members
 * log "not supported" or return empty, null, false or true without touching any state.
 */
package ru.pelraro.mrgservice.internal.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.AppToUserNotificationSender;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSIntegrationCheck;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSNotificationCenter;
import ru.pelraro.mrgservice.MRGSPushNotification;
import ru.pelraro.mrgservice.MRGSPushNotificationHandler;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.MRGSPushMessaging;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FacebookNotificationCenter implements MRGSNotificationCenter, GraphRequest.Callback {
    private static final String TAG = "FacebookNotificationCenter";

    private static final String EXTRA_META_DATA_SMALL_ICON = "ru.pelraro.mrgservice.notifications.small_notification_icon";
    private static final String EXTRA_META_DATA_LARGE_ICON = "ru.pelraro.mrgservice.notifications.large_notification_icon";
    private static final String OPTION_PUSH_ICON_KEY = "pushIcon";
    private static final String OPTION_PUSH_LARGE_ICON_KEY = "pushLargeIcon";

    /**
     * Resource entry names, not ids, resolved once in the constructor and read by getMedia as the
     * last two bitmap fallbacks.
     */
    private String pushIcon;
    private String pushLargeIcon;

    public FacebookNotificationCenter(@Nullable Bundle notificationCenterOptions) {
        // Icons are resolved before push messaging is set up, so the getters already hold their
        // final values once construction finishes.
        updateOptions(notificationCenterOptions);
        MRGSPushMessaging.init(notificationCenterOptions);
        MRGSPushMessaging.getInstance().initialize(MRGService.getAppContext());
        MRGSPushNotificationHandler.runService();
    }

    /**
     * The large icon falls back to the small one, so it is empty only when the small icon is too.
     */
    private void updateOptions(@Nullable Bundle notificationCenterOptions) {
        this.pushIcon = obtainSmallIcon(notificationCenterOptions);
        this.pushLargeIcon = obtainLargeIcon(notificationCenterOptions);
        if (MRGSStringUtils.isEmpty(pushLargeIcon)) pushLargeIcon = pushIcon;
        // This is reached only when every source, including the launcher-icon name, yielded null;
        // the failure is recorded for the integration check and construction continues.
        if (pushIcon == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "could not create push notification icon");
            MRGSLog.error(TAG + " could not create push notification icon");
        }
    }

    @NonNull
    private String obtainSmallIcon(@Nullable Bundle notificationCenterOptions) {
        String pushIcon = null;
        Context appContext = MRGService.getAppContext();
        try {
            // ApplicationInfo.metaData is null when the manifest declares no meta-data, and the
            // resulting exception lands in the catch below, leaving pushIcon null so the next
            // source is tried.
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            pushIcon =  metaData.getString(EXTRA_META_DATA_SMALL_ICON);
        } catch (Throwable e) {
            MRGSLog.d(TAG + " could not take small icon from manifest");
        }

        // The options bundle only counts when the manifest gave null or an empty string, so
        // manifest meta-data takes priority.
        if (MRGSStringUtils.isEmpty(pushIcon) && notificationCenterOptions != null) {
            pushIcon = notificationCenterOptions.getString(OPTION_PUSH_ICON_KEY, null);
        }

        if (MRGSStringUtils.isEmpty(pushIcon)) {
            // The last fallback is the entry name of the app's own launcher icon.
            int icon = appContext.getApplicationInfo().icon;
            pushIcon = appContext.getResources().getResourceEntryName(icon);
        }
        return pushIcon;
    }

    @Nullable
    private String obtainLargeIcon(@Nullable Bundle notificationCenterOptions) {
        String largeIcon = null;
        Context appContext = MRGService.getAppContext();
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            largeIcon =  metaData.getString(EXTRA_META_DATA_LARGE_ICON);
        } catch (Throwable e) {
            MRGSLog.d(TAG + " could not take large icon from manifest");
        }

        if (MRGSStringUtils.isEmpty(largeIcon) && notificationCenterOptions != null) {
            largeIcon = notificationCenterOptions.getString(OPTION_PUSH_LARGE_ICON_KEY, null);
        }

        return largeIcon;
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

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate() {
        MRGSLog.d(TAG + " getLocalDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate localDelegate) {
        MRGSLog.d(TAG + " setLocalDelegate not supported for Facebook Cloud");
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        MRGSLog.d(TAG + " getLocalGroupDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate localGroupDelegate) {
        MRGSLog.d(TAG + " setLocalGroupDelegate not supported for Facebook Cloud");
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate() {
        MRGSLog.d(TAG + " getRemoteDelegate not supported for Facebook Cloud");
        return null;
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate remoteDelegate) {
        MRGSLog.d(TAG + " setRemoteDelegate not supported for Facebook Cloud");
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification localPush) {
        MRGSLog.function();

        String title = localPush.getTitle();
        String message = localPush.getMessage();
        // The interval is in seconds, as MRGS.timeUnix() and the sender's interval are. A date
        // earlier than now gives a negative interval and is rejected. Zero is allowed.
        int interval = (int) (localPush.getDate().getTime() / 1000 - MRGS.timeUnix());
        if (interval < 0) {
            MRGSLog.error(TAG + " addLocalPush failed, the notification date cannot be less than the current date");
            return;
        }

        // The developer payload is serialized to JSON and passed to the sender as the
        // notification's data argument.
        String data = localPush.getDeveloperPayload().asJsonString();

        Context appContext = MRGService.getAppContext();
        // A bitmap is required: if no candidate icon decodes, the push is dropped with an error
        // instead of being sent without an image.
        Bitmap media = getMedia(appContext, localPush);

        if (media == null) {
            MRGSLog.error(TAG + " addLocalPush failed, push icon null");
            return;
        }

        try {
            MRGSLog.vp(TAG + " bitmap byte count: " + media.getByteCount());
            MRGSLog.d(TAG + " addLocalPush with interval: " + interval);

            // Passing this as the callback routes the request's result to onCompleted, which only
            // logs it.
            AppToUserNotificationSender.scheduleAppToUserNotification(
                    title,
                    message,
                    media,
                    interval,
                    data,
                    this
            );
        } catch (Throwable e) {
            // Any exception from scheduling is caught and logged at debug level, so callers get no
            // error signal.
            MRGSLog.d(TAG + " addLocalPush failed: " + e);
        }
    }

    @Nullable
    private Bitmap getMedia(@NonNull Context context, @NonNull MRGSPushNotification localPush) {
        Bitmap bitmap = null;

        if (MRGSStringUtils.isNotEmpty(localPush.getLargeIcon())) {
            bitmap = getBitmap(context, localPush.getLargeIcon());
        }

        if (bitmap == null && MRGSStringUtils.isNotEmpty(localPush.getIcon())) {
            bitmap = getBitmap(context, localPush.getIcon());
        }

        if (bitmap == null && MRGSStringUtils.isNotEmpty(pushLargeIcon)) {
            bitmap = getBitmap(context, pushLargeIcon);
        }

        if (bitmap == null && MRGSStringUtils.isNotEmpty(pushIcon)) {
            bitmap = getBitmap(context, pushIcon);
        }

        return bitmap;
    }

    @Nullable
    private Bitmap getBitmap(@NonNull Context context, @NonNull String icon) {
        int id = getImageId(context, icon);
        return id != 0 ? BitmapFactory.decodeResource(context.getResources(), id) : null;
    }

    @IdRes
    private int getImageId(@NonNull Context context, @NonNull String icon) {
        String packageName = context.getPackageName();

        // The name is looked up as a drawable first and as a mipmap only when that fails, so a
        // drawable wins when both exist.
        int imageId = context.getResources().getIdentifier(icon, "drawable", packageName);

        if (imageId == 0) {
            imageId = context.getResources().getIdentifier(icon, "mipmap", packageName);
        }

        return imageId;
    }

    @Override
    public void onCompleted(@NonNull final GraphResponse response) {
        if (response.getError() != null) {
            MRGSLog.d(TAG + " addLocalPush error: " + response.getError());
        } else {
            MRGSLog.d(TAG + " addLocalPush succeed");
        }
    }

    @Override
    public void removeLocalPush(int pushId) {
        // Scheduled notifications are not tracked, so removing, listing and fetching them have
        // nothing to act on.
        MRGSLog.d(TAG + " removeLocalPush not supported");
    }

    @NonNull
    @Override
    public MRGSList getAllLocalPushes() {
        return new MRGSList();
    }

    @Nullable
    @Override
    public MRGSPushNotification getLocalPush(int pushId) {
        return null;
    }

    @Override
    public void enableNotifications(int pushId) {
        MRGSLog.d(TAG + " enableNotifications not supported");
    }

    @Override
    public void disableNotifications(int pushId) {
        MRGSLog.d(TAG + " disableNotifications not supported");
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannel channel) {
        MRGSLog.d(TAG + " createNotificationChannel not supported");
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannelsGroup group) {
        MRGSLog.d(TAG + " createNotificationChannelGroup not supported");
    }

    @NonNull
    @Override
    public List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context) {
        // Channels are not supported, so the channel queries below report nothing and the exists
        // checks are always false.
        return Collections.emptyList();
    }

    @NonNull
    @Override
    public List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context) {
        return Collections.emptyList();
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        return false;
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        return false;
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        MRGSLog.d(TAG + " deleteNotificationChannel not supported");
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context, @NonNull String groupId) {
        MRGSLog.d(TAG + " deleteNotificationChannelGroup not supported");
    }

    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        // Both enabled checks return true without consulting the system or the push id.
        return true;
    }

    @Override
    public boolean isNotificationsEnabled(int pushId) {
        return true;
    }
}
