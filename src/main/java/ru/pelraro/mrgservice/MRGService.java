package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.ccpa.MRGSCCPA;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.internal.identifier.AdvertisingIdClientWrapper;
import ru.pelraro.mrgservice.internal.identifier.OpenUDID;
import ru.pelraro.mrgservice.internal.identifier.VendorIdClientWrapper;
import ru.pelraro.mrgservice.metrics.MetricsCenter;
import ru.pelraro.mrgservice.tracker.Tracker;

/**
 * The SDK's start: a game calls {@link #service(Context, Bundle, Bundle)} once, from its Activity.
 */
public final class MRGService {

    private static volatile MRGService instance;
    /**
     * Always an application context, so no Activity is held here.
     */
    private static volatile Context appContext;
    private static volatile MRGSHost host;
    /**
     * How often the events and metrics that wait are checked against their time limits.
     */
    private static final int FLUSH_CHECK_SECONDS = 5;
    /**
     * One thread, so the checks never overlap; shared by every start in the process.
     */
    private static final ScheduledExecutorService flushTimer = Executors.newSingleThreadScheduledExecutor();
    @Nullable
    private static ScheduledFuture<?> flushCheck;

    final MRGSTransferManager transferManager = new MRGSTransferManager();
    private final List<MRGSModule> modules = new ArrayList<>();
    private final LifecycleCallbacks lifecycle = new LifecycleCallbacks();
    private Application application;
    @Nullable
    private volatile Activity currentActivity;
    private volatile boolean initialized;

    private MRGService() {
    }

    /**
     * Starts the SDK: keeps the app context, follows the game's Activities, and creates and
     * initialises the modules.
     *
     * @param applicationConfiguration the app id ({@link MRGSApplication#APP_ID_KEY}), the secret
     *                                 ({@link MRGSApplication#APP_SECRET_KEY}), the server address
     *                                 ({@link MRGSHost#SERVER_KEY}) and the "billing" option
     * @param modulesConfigurations    one bundle per SDK name
     */
    @NonNull
    public static synchronized MRGService service(@NonNull Context context,
                                                  @NonNull Bundle applicationConfiguration,
                                                  @NonNull Bundle modulesConfigurations) {
        // Creates the instance if none exists yet.
        MRGService service = instance();
        if (service.initialized) {
            // One start per application: a new one (as a test host makes) starts afresh.
            if (service.application == context.getApplicationContext()) {
                MRGSLog.error("MRGService is already started");
                return service;
            }
            instance = service = new MRGService();
        }
        // Set first: the steps below read appContext.
        setAppContext(context);
        if (context instanceof Activity) {
            // The Activity that starts the SDK is current before any lifecycle callback reaches
            // it.
            service.currentActivity = (Activity) context;
        }
        // Saved before the setup, so a process that has not run the start can rebuild the host
        // from it in getMRGSHost.
        MRGSSettings.writeSettingFile(appContext, applicationConfiguration);
        MRGSApplication.setUp(appContext, applicationConfiguration);
        host = new MRGSHost(applicationConfiguration);
        // The "billing" option picks the advertising and vendor id sources and the device-id kind.
        AdvertisingIdClientWrapper.init(applicationConfiguration);
        VendorIdClientWrapper.init(applicationConfiguration);
        OpenUDID.getInstance().setPlatform(applicationConfiguration.getString("billing"));
        MRGSNotificationCenterImpl.initialize(applicationConfiguration);
        // Throws ClassCastException when the application context is not an Application.
        service.application = (Application) appContext;
        service.application.registerActivityLifecycleCallbacks(service.lifecycle);
        // The config replies come back under the action of MRGSHost.getConfig.
        service.registerTransferManagerDelegate("config",
                (MRGSTransferManager.MRGSTransferManagerDelegate) MRGSRemoteConfig.getInstance());
        service.registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());

        // Modules start, and later receive lifecycle calls, in this order.
        MRGSModule[] modules = {new MRGSAdvertisingModule(), new MRGSAuthenticationModule(), new MRGSFirebaseModule(),
                new MRGSRecommendationsModule(), new MRGSSupportModule()};
        for (MRGSModule module : modules) {
            // A module that fails init is still kept and still receives lifecycle calls.
            if (!module.init(service, applicationConfiguration, modulesConfigurations)) {
                MRGSLog.error(module.getName() + " failed to start");
            }
            service.modules.add(module);
        }
        // Started once the delegates and modules are in place.
        TransferManager.start(MRGSApplication.instance().getAppId(), MRGSApplication.instance().getAppSecret(), host);
        if (flushCheck == null) {
            // Sends the events and metrics whose time has come, while the app runs.
            flushCheck = flushTimer.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    Tracker.getInstance().flushIfNeed();
                    MetricsCenter.getInstance().flushIfNeed();
                }
            }, FLUSH_CHECK_SECONDS, FLUSH_CHECK_SECONDS, TimeUnit.SECONDS);
        }
        if (context instanceof Activity) {
            // The CCPA country is fetched only when the start comes from an Activity.
            MRGSCCPA.getInstance((Activity) context).fetchCountryIfNeeded();
        }
        // Set last: a start that throws midway leaves the service uninitialised, and another call
        // runs the start again.
        service.initialized = true;
        MRGSLog.d(MRGSIntegrationCheck.getInstance().toString());
        return service;
    }

    @NonNull
    public static MRGService instance() {
        // Double-checked locking; the volatile field makes a published instance fully visible.
        MRGService result = instance;
        if (result == null) {
            synchronized (MRGService.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGService();
                }
            }
        }
        return result;
    }

    /**
     * True once {@link #service(Context, Bundle, Bundle)} has run.
     */
    public static boolean isInitialized() {
        // Read once, so a concurrent restart cannot swap the instance between the null check and
        // the read.
        MRGService service = instance;
        return service != null && service.initialized;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(@NonNull Context context) {
        appContext = context.getApplicationContext();
    }

    @NonNull
    public static SharedPreferences getSharedPreferences(@NonNull String name) {
        // Needs appContext; before a start or setAppContext it is null and this throws a
        // NullPointerException.
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The server URLs of the started application, or of the last start when this one has not run.
     */
    @NonNull
    public static MRGSHost getMRGSHost() {
        MRGSHost result = host;
        if (result == null) {
            // Without an app context the host comes from empty options and is not kept, so a later
            // call can still read the file.
            MRGSSettings settings = new MRGSSettings();
            if (appContext != null) {
                settings.readSettingFile(appContext);
            }
            result = new MRGSHost(settings.getOptions());
            if (appContext != null) {
                host = result;
            }
        }
        return result;
    }

    /**
     * The game's Activity in front, or null when there is none.
     */
    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The started modules, in start order.
     */
    @NonNull
    public List<MRGSModule> getModules() {
        // A read-only view; it shows modules added later.
        return Collections.unmodifiableList(modules);
    }

    public void registerTransferManagerDelegate(@NonNull String action,
                                                @NonNull MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        transferManager.addDelegate(action, delegate);
    }

    /**
     * Follows the game's Activities and tells the modules; the app starts with the first Activity
     * started and stops with the last one stopped. The app's time adds up, in seconds, under the
     * user default "allSessionKey".
     */
    private final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Activities started and not yet stopped.
         */
        private int started;
        /**
         * Seconds, from MRGS.timeUnix.
         */
        private int appStartTime;

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            currentActivity = activity;
            // The first Activity to start starts the app: onAppStart runs before any module's
            // onStart.
            if (started++ == 0) {
                appStartTime = MRGS.timeUnix();
                for (MRGSModule module : modules) {
                    module.onAppStart(activity);
                }
            }
            for (MRGSModule module : modules) {
                module.onStart(activity);
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            // Modules get onStop before onAppStop.
            for (MRGSModule module : modules) {
                module.onStop(activity);
            }
            // The guard keeps stops of Activities started before registration from driving the
            // count below zero.
            if (started > 0 && --started == 0) {
                // Adds the session's length: started at 1000 and stopped at 1300 adds 300.
                MRGS.setUserDefaults("allSessionKey", MRGS.getUserDefaults("allSessionKey", 0L) + MRGS.timeUnix() - appStartTime);
                for (MRGSModule module : modules) {
                    module.onAppStop(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Cleared only when it is the current one; another Activity may already have replaced
            // it.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    }
}
