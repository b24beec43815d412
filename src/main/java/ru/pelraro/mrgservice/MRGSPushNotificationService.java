/*
 * Schedules every stored local notification again by adding it anew, which replaces each one by
 * its id; it does nothing when the centre is not initialised, and stops itself after one run.
 */
package ru.pelraro.mrgservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by {@link MRGSPushNotificationHandler#runService()}: sets the alarms of the scheduled
 * local notifications again, then stops.
 */
public class MRGSPushNotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MRGSNotificationCenterImpl.isInitialized()) {
            MRGSNotificationCenter center = MRGSNotificationCenterImpl.getInstance();
            for (Object push : center.getAllLocalPushes()) {
                center.addLocalPush((MRGSPushNotification) push);
            }
        }
        stopSelf(startId);
        // The system does not restart it after killing it; the next runService call does the work
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
