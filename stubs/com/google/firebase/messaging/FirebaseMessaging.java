/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which registers the app with the
 * Firebase servers. Here the registration token is a random one made once per process, as FCM
 * makes one per app install on a device.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    /**
     * Needs the app set up by {@link FirebaseApp#initializeApp}.
     */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // Already complete here; the real task completes only after FCM answers.
        return Tasks.forResult(token);
    }
}
