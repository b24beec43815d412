/*
 * Serves as the app-wide notification center: one lazily created singleton forwards every push,
 * channel and channel-group call to a backing center chosen in initialize. An options bundle whose
 * "billing" value is "facebook-cloud" selects FacebookNotificationCenter; any other value selects
 * NotificationCenterDefault, which receives this object's two local delegate wrappers. The
 * wrappers exist from construction, so local delegates can be set before or after initialize.
 * Remote delegates go through static state in MRGSPushNotificationHandler rather than through the
 * backing center. initialize must succeed before any forwarding method is called.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import ru.pelraro.mrgservice.internal.facebook.FacebookNotificationCenter;

/**
 * MRGSNotificationCenterImpl
 * Implementation of {@link MRGSNotificationCenter}
 */
public class MRGSNotificationCenterImpl implements MRGSNotificationCenter {

    /**
     * Prefix for this class's log messages.
     */
    @NonNull private static final String TAG = "MRGSNotification";

    /**
     * Created once in the constructor and never replaced; setLocalDelegate only swaps the target
     * inside it, so NotificationCenterDefault and callers of getLocalDelegate keep seeing the same
     * wrapper object.
     */
    @NonNull private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate;
    @NonNull private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate;

    /**
     * Null until initialize succeeds, and every forwarding method dereferences it, so calling one
     * earlier throws NullPointerException. A later successful initialize replaces it.
     */
    private MRGSNotificationCenter base;

    // -----------------------------------------------------------------------------------

    private static volatile MRGSNotificationCenter instance = null;

    @NonNull
    public static MRGSNotificationCenter getInstance(){
        // Double-checked locking: the volatile field lets the unlocked first check skip the lock
        // once set, while the second check inside the lock keeps two racing threads from each
        // creating an instance.
        if (null == instance) {
            synchronized (MRGSNotificationCenterImpl.class) {
                if (null == instance) {
                    instance = new MRGSNotificationCenterImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize MRGSNotificationCenter singleton with options provided
     * @param options - initialization options for MRGSNotificationCenter
     * @return true - initialized successfully
     *         false - initialization failed
     */
    public static boolean initialize(@Nullable Bundle options){
        // The cast holds because getInstance only ever creates MRGSNotificationCenterImpl.
        MRGSNotificationCenterImpl nativeInstance = (MRGSNotificationCenterImpl)getInstance();
        try {
            // For example, a bundle with billing = "facebook-cloud" picks the Facebook center; a
            // null bundle, a missing key or any other value falls to the default center, which is
            // handed the null or other options as given.
            if (null != options && "facebook-cloud".equals(options.getString("billing"))) {
                nativeInstance.base = new FacebookNotificationCenter(options);
            }
            else {
                nativeInstance.base = new NotificationCenterDefault(nativeInstance.singleDelegate, nativeInstance.groupDelegate, options);
            }
            return true;
        } catch (Throwable t){
            // Catching Throwable also covers errors thrown by either constructor; since the field
            // is assigned only after the constructor returns, base keeps its previous value and
            // false is returned.
            MRGSLog.d(TAG + " Initialized failed: " + t);
        }

        return false;
    }

    /**
     * Package-private variant that loads options from the settings file. It returns false without
     * touching base when no application context is available yet.
     */
    static boolean initialize() {
        Context context = MRGService.getAppContext();
        if (null != context) {
            MRGSSettings settings = new MRGSSettings();
            settings.readSettingFile(context);
            return initialize(settings.getOptions());
        }
        return false;
    }

    /**
     * Return flag - is object initialized
     */
    static boolean isInitialized() {
        MRGSNotificationCenterImpl nativeInstance = (MRGSNotificationCenterImpl)getInstance();
        // The short-circuit tests base first, so the icon getters are never reached with a null
        // base; both icons must also be non-null for the center to count as initialized.
        return ((null != nativeInstance.base) &&
                (null != nativeInstance.getPushIcon()) &&
                (null != nativeInstance.getPushLargeIcon()));
    }

    //------------------------------------------------------------
    // Implementation
    private MRGSNotificationCenterImpl(){
        singleDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Local");
        groupDelegate = new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper("Local");
    }

    @Nullable
    @Override
    public String getPushIcon() {
        return base.getPushIcon();
    }

    @Nullable
    @Override
    public String getPushLargeIcon() {
        return base.getPushLargeIcon();
    }

    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate() {
        // Returns the wrapper, not the delegate last passed to setLocalDelegate.
        return singleDelegate;
    }

    @Override
    public void setLocalDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        singleDelegate.setDelegate(delegate);
    }


    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public void setLocalGroupDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate) {
        groupDelegate.setDelegate(delegate);
    }

    @NonNull
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public void setRemoteDelegate(@Nullable MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        // A null delegate is ignored, so the handler keeps its previous remote delegate; this
        // method cannot clear it.
        if(null != delegate) {
            MRGSLog.v(TAG + ".setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }

    @Override
    public void addLocalPush(@NonNull MRGSPushNotification notification) {
        // The remaining methods forward unchanged to base and inherit its behavior for unknown
        // ids, empty lists and channel operations.
        base.addLocalPush(notification);
    }

    @Override
    public void removeLocalPush(int pushId) {
        base.removeLocalPush(pushId);
    }

    @Nullable
    @Override
    public MRGSPushNotification getLocalPush(int pushId) {
        return base.getLocalPush(pushId);
    }

    @SuppressWarnings("rawtypes")
    @NonNull
    @Override
    public MRGSList getAllLocalPushes() {
        return base.getAllLocalPushes();
    }

    // ------------------------------------------------------------------------------
    // Shared part
    @Override
    public void enableNotifications(int pushId) {
        base.enableNotifications(pushId);
    }

    @Override
    public void disableNotifications(int pushId) {
        base.disableNotifications(pushId);
    }

    @Override
    public boolean isNotificationsEnabled(int pushId) {
        return base.isNotificationsEnabled(pushId);
    }


    @Override
    public boolean areNotificationsEnabled(@NonNull Context context) {
        return base.areNotificationsEnabled(context);
    }

    @Override
    public void createNotificationChannel(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannel channel) {
        base.createNotificationChannel(context, channel);
    }

    @Override
    public void createNotificationChannelGroup(@NonNull Context context, @NonNull MRGSPushNotification.MRGSPushNotificationChannelsGroup channelGroup) {
        base.createNotificationChannelGroup(context, channelGroup);
    }

    @Override
    public boolean isNotificationChannelExists(@NonNull Context context, @NonNull String channelId) {
        return base.isNotificationChannelExists(context, channelId);
    }

    @Override
    public boolean isNotificationGroupExists(@NonNull Context context, @NonNull String groupId) {
        return base.isNotificationGroupExists(context, groupId);
    }

    @NonNull
    @Override
    public List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(@NonNull Context context) {
        return base.getNotificationChannels(context);
    }

    @NonNull
    @Override
    public List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(@NonNull Context context) {
        return base.getNotificationChannelGroups(context);
    }

    @Override
    public void deleteNotificationChannel(@NonNull Context context, @NonNull String channelId) {
        base.deleteNotificationChannel(context, channelId);
    }

    @Override
    public void deleteNotificationChannelGroup(@NonNull Context context,@NonNull String groupId) {
        base.deleteNotificationChannelGroup(context, groupId);
    }
}
