/*
 * Stand-in for Facebook gaming services' AppToUserNotificationSender, which asks the Facebook
 * servers to send the player a notification after a delay. Here the servers are a list of the
 * notifications asked for, that a test may read.
 */
package com.facebook.gamingservices.cloudgaming;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public final class AppToUserNotificationSender {

    private static final List<Bundle> scheduled = new ArrayList<>();

    private AppToUserNotificationSender() {
    }

    /**
     * Schedules the notification to be sent in timeInterval seconds.
     */
    public static void scheduleAppToUserNotification(String title, String body, Bitmap media, int timeInterval,
                                                     String payload, GraphRequest.Callback callback) throws FileNotFoundException {
        Bundle notification = new Bundle();
        notification.putString("title", title);
        notification.putString("body", body);
        notification.putInt("time_interval", timeInterval);
        notification.putString("payload", payload);
        synchronized (scheduled) {
            scheduled.add(notification);
        }
        // The callback runs at once, before this returns; the real sender answers only after the
        // servers reply.
        callback.onCompleted(new GraphResponse(null, null));
    }

    /**
     * The notifications scheduled so far, oldest first.
     */
    public static List<Bundle> getScheduled() {
        synchronized (scheduled) {
            return new ArrayList<>(scheduled);
        }
    }
}
