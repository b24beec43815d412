package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the SDK that the start creates, initialises and keeps informed of the game's
 * Activities.
 */
public interface MRGSModule {

    /**
     * @param applicationConfiguration the game's application bundle
     * @param modulesConfigurations    one bundle per SDK name
     * @return false when the module could not start
     */
    boolean init(MRGService service, Bundle applicationConfiguration, Bundle modulesConfigurations);

    String getName();

    /**
     * The part before the colon of getVersionString, as "4.12.1".
     */
    String getVersion();

    /**
     * The part after the colon, as "11330".
     */
    String getBuild();

    /**
     * "version:build", for example "4.12.1:11330".
     */
    String getVersionString();

    /**
     * The game came to the foreground with this Activity.
     */
    void onAppStart(Activity activity);

    /**
     * The game went to the background; this Activity was the last one stopped.
     */
    void onAppStop(Activity activity);

    /**
     * Called for each Activity of the game, unlike onAppStart, which marks only the coming to the
     * foreground.
     */
    void onStart(Activity activity);

    void onStop(Activity activity);
}
