/*
 * Starts the SDK from onCreate with an application bundle that carries the app id, the secret and
 * the server address, then prints each module it started. Next it asks for the remote config and
 * releases a latch when the config listener fires. Last, it tracks a custom event and prints an
 * invite link for the "mail" channel.
 */
package ru.pelraro.mrgservice.example;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.MRGSModule;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.analytics.MRGSAppsFlyerLinkGenerator;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvents;
import ru.pelraro.mrgservice.tracker.Tracker;

/**
 * What a game writes: it starts the SDK from its Activity, then calls a few of the SDK's classes.
 */
public class GameActivity extends Activity {

    /**
     * The address of the game's SDK server.
     */
    static String server = "http://127.0.0.1:8080/";
    /**
     * The config listener counts this down; with a count of one, the first config update releases
     * anyone waiting on it.
     */
    static final CountDownLatch configured = new CountDownLatch(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle application = new Bundle();
        application.putString(MRGSApplication.APP_ID_KEY, "100");
        application.putString(MRGSApplication.APP_SECRET_KEY, "secret-100");
        // The static server field is read only here, so anyone who changes it must do so before
        // the Activity is created.
        application.putString(MRGSHost.SERVER_KEY, server);
        Bundle modules = new Bundle();

        MRGService service = MRGService.service(this, application, modules);
        for (MRGSModule module : service.getModules()) {
            System.out.println("started " + module.getName() + " " + module.getVersionString());
        }

        // The listener is registered before the update is requested, so the reply to that request
        // can reach it.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(config -> {
            System.out.println("config: " + config.getOriginalJson());
            configured.countDown();
        });
        MRGSRemoteConfig.getInstance().updateConfig();

        Tracker.getInstance().trackEvent(new MRGSTrackerEvents.CustomEvent("game_started"));
        System.out.println("invite: " + MRGSAppsFlyerLinkGenerator.generateInviteUrl(this).setChannel("mail").generateLink());
    }
}
