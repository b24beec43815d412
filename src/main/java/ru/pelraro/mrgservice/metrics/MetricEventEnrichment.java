/*
 * Adds device, user and app identifiers to a metric event before it is stored. `enrich` waits for
 * the open UDID callback, copies the event into a new builder, adds the fields, and passes the
 * rebuilt event to the consumer.
 */
package ru.pelraro.mrgservice.metrics;

import androidx.annotation.NonNull;

import ru.pelraro.mrgservice.MRGSApplication;
import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.internal.mygames.MyGamesUtils;
import ru.pelraro.mrgservice.internal.utils.DeviceUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

final class MetricEventEnrichment {

    private static final String KEY_USER_ID = "userId";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";

    public static void enrich(@NonNull final MetricEvent event,
                              @NonNull final Consumer<MetricEvent> consumer) {
        // The consumer is called only from inside this callback, so nothing reaches it until
        // `getOpenUDID` reports a result.
        MRGSDevice.instance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                // Values that come back null are skipped by `putOpt`, so missing ids leave their
                // keys out rather than writing null. Any of these keys already set on the event is
                // replaced.
                MetricEvent.Builder builder = event.newBuilder()
                        .putOpt(KEY_DEVICE_ID, openUDID)
                        .putOpt(KEY_USER_ID, MRGSUsers.instance().getCurrentUserId())
                        .putOpt(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId())
                        .putOpt(KEY_IDFA, DeviceUtils.getAdvertisingId())
                        .putOpt(KEY_IDFV, DeviceUtils.getVendorId())
                        .putOpt(KEY_COUNTRY, MRGSDevice.instance().getCountry())
                        .putOpt(KEY_LANGUAGE, MRGSDevice.instance().getLanguage())
                        .putOpt(KEY_APP_VERSION, MRGSApplication.instance().getApplicationVersion())
                        .putOpt(KEY_APP_BUILD, MRGSApplication.instance().getApplicationBuild());

                // `build` also replaces the event time with the time of enrichment.
                consumer.accept(builder.build());
            }
        });
    }
}
