package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on a local notification: tells the delegates, opens the game and closes, showing
 * nothing.
 */
public class MRGSPushNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSPushNotificationHandler.opened(this, getIntent());
        // Null when the package has no launcher activity; the delegates have been told all the
        // same.
        Intent game = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (game != null) {
            startActivity(game);
        }
        // Finishing at once keeps this activity out of the back stack.
        finish();
    }
}
