package ru.pelraro.mrgservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import standin.StandInServer;

/**
 * Starts the SDK as a game does, against the stand-in server, and waits on what comes back.
 */
public final class TestGame {

    public static final String APP_ID = "100";
    public static final String APP_SECRET = "secret-100";

    private TestGame() {
    }

    /**
     * A running stand-in server that knows the test game.
     */
    public static StandInServer server() throws Exception {
        return StandInServer.start().addApp(APP_ID, APP_SECRET);
    }

    public static Bundle application(StandInServer server) {
        Bundle application = new Bundle();
        application.putString(MRGSApplication.APP_ID_KEY, APP_ID);
        application.putString(MRGSApplication.APP_SECRET_KEY, APP_SECRET);
        application.putString(MRGSHost.SERVER_KEY, server.url());
        return application;
    }

    /**
     * Starts the SDK from a new Activity.
     */
    public static Activity start(Bundle application, Bundle modules) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.service(activity, application, modules);
        return activity;
    }

    /**
     * Runs the UI thread's posted work until the condition holds, for up to 20 s.
     */
    public static <T> T await(Callable<T> condition) throws Exception {
        // The deadline is checked only between polls, so the condition always gets at least one
        // call.
        long end = System.currentTimeMillis() + 20000;
        T result;
        // Both null and FALSE mean "not yet". Any other value, TRUE included, ends the wait and is
        // returned.
        while ((result = condition.call()) == null || Boolean.FALSE.equals(result)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Work posted to the main looper runs only when it is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the network threads time to deliver before the next poll.
            Thread.sleep(10);
        }
        return result;
    }
}
