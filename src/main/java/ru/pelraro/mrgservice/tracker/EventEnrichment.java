/*
 * Stamps a tracker event with nine identifiers (device, user, MyGames user, advertising and vendor
 * ids, country, language, app version and build) and then hands it on. All of the work waits for
 * the OpenUDID lookup, so the consumer runs from that callback, on whatever thread it uses, and
 * never before the event is complete.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Adds device, user and app identifiers to a tracker event before it is queued, as
 * metrics.MetricEventEnrichment does for metric events.
 */
final class EventEnrichment {

    /**
     * Param names as they appear in the event; changing one changes the key in every enriched
     * event.
     */
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";

    private EventEnrichment() {
    }

    /**
     * The consumer gets the same event, with the identifiers that resolved put among its params,
     * inside the OpenUDID callback.
     */
    static void enrich(@NonNull final MRGSTrackerEvent event,
                       @NonNull final Consumer<MRGSTrackerEvent> consumer) {
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                event.putParam(KEY_DEVICE_ID, openUDID);
                // Every value is read when the callback fires, not when enrich was called, so a
                // user change in between is reflected.
                event.putParam(KEY_USER_ID, MRGSUsers.instance().getCurrentUserId());
                event.putParam(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
                event.putParam(KEY_IDFA, DeviceUtils.getAdvertisingId());
                event.putParam(KEY_IDFV, DeviceUtils.getVendorId());
                event.putParam(KEY_COUNTRY, MRGSDevice.instance().getCountry());
                event.putParam(KEY_LANGUAGE, MRGSDevice.instance().getLanguage());
                event.putParam(KEY_APP_VERSION, MRGSApplication.instance().getApplicationVersion());
                event.putParam(KEY_APP_BUILD, MRGSApplication.instance().getApplicationBuild());
                // Called only after all nine params are in, so the consumer always sees the
                // complete event.
                consumer.accept(event);
            }
        });
    }
}
