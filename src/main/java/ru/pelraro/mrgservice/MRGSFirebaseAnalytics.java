/*
 * Reports purchases and cumulative play time to Firebase Analytics, and passes app events through
 * to it. createInstance makes the single shared object, and init must run before any logging call,
 * because every path ends in the FirebaseAnalytics field that init sets. trackPurchase parses the
 * store's product JSON into a local price and hands it to sendPurchase. sendPurchase logs a base
 * purchase event and USD price-tier events, then reads a registration time from stored, encoded
 * app info and logs one event for each purchase window the purchase falls in. onAppStart checks
 * the session-time milestones once per instance.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Class for integration with Firebase.
 */
public class MRGSFirebaseAnalytics {

    // region Static fields
    private static MRGSFirebaseAnalytics instance;
    /**
     * Key inside the decoded application record that holds the registration time, in the same
     * seconds as MRGS.timeUnix(), which the window checks subtract it from.
     */
    private static final String RegisterTimeKey = "applicationRegisterTime";
    /**
     * User-defaults key whose value is the Base64 string that loadAppInfo turns into the
     * application record.
     */
    private static final String ServiceAppKey = "MRGServiceApplication";

    /**
     * User-defaults key that loadTotalSessionTime reads as the cumulative session time in seconds;
     * this class only reads it.
     */
    private static final String allSessionKey = "allSessionKey";
    /**
     * Holds the total from the last milestone check, so each threshold fires only when it is
     * crossed between two app starts.
     */
    private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "games.my.mrgs.firebase:last_reported_total_session_time";

    /**
     * Window event names; each pairs with a length constant below and with a UniquePurchases name
     * that is logged only for first payments.
     */
    private static final String FIRST_DAY_PURCHASE = "Purchases1D";
    private static final String FIRST_WEEK_PURCHASE= "Purchases7D";
    private static final String FIRST_TWO_WEEKS_PURCHASE = "Purchases14D";
    private static final String FIRST_MONTH_PURCHASE = "Purchases28D";
    private static final String THREE_MONTH_PURCHASE = "Purchases90D";

    private static final String UNIQUE_DAY_PURCHASE = "UniquePurchases1d";
    private static final String UNIQUE_WEEK_PURCHASE = "UniquePurchases7d";
    private static final String UNIQUE_TWO_WEEKS_PURCHASE = "UniquePurchases14d";
    private static final String UNIQUE_MONTH_PURCHASE = "UniquePurchases28d";
    private static final String UNIQUE_THREE_MONTH_PURCHASE = "UniquePurchases90d";

    /**
     * Base event, logged with full parameters for every purchase that reaches sendPurchase; the
     * tier events below are logged with no parameters.
     */
    private static final String VALID_PURCHASE = "mrgs_valid_inapp_purchase";
    private static final String VALID_PURCHASE_5_DOLLARS_PLUS = "mrgs_valid_inapp_5_dollars_plus";
    private static final String VALID_PURCHASE_10_DOLLARS_PLUS = "mrgs_valid_inapp_10_dollars_plus";
    private static final String VALID_PURCHASE_50_DOLLARS_PLUS = "mrgs_valid_inapp_50_dollars_plus";
    private static final String VALID_PURCHASE_100_DOLLARS_PLUS = "mrgs_valid_inapp_100_dollars_plus";

    private static final String EVENT_SESSIONS_TOTAL_TIME_30_MIN = "mrgs_cumulative_session_time_30min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_60_MIN = "mrgs_cumulative_session_time_60min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_120_MIN = "mrgs_cumulative_session_time_120min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_180_MIN = "mrgs_cumulative_session_time_180min";

    /**
     * Parameter names for the base and window events; the currency is always USD because the value
     * is the USD amount.
     */
    private static final String VALID_PURCHASE_PRICE_LOCAL = "price_local";
    private static final String VALID_PURCHASE_CURRENCY_LOCAL = "currency_local";
    private static final String VALID_PURCHASE_FIRST_PAYMENT = "is_first_payment";
    private static final String VALID_PURCHASE_CURRENCY_DEFAULT = "USD";

    /**
     * Window lengths in seconds, e.g. WEEK = 604800; the registration checks compare against them
     * inclusively.
     */
    private static final long DAY = TimeUnit.DAYS.toSeconds(1);
    private static final long WEEK = TimeUnit.DAYS.toSeconds(7);
    private static final long TWO_WEEKS = TimeUnit.DAYS.toSeconds(14);
    private static final long MONTH = TimeUnit.DAYS.toSeconds(28);
    private static final long THREE_MONTHS = TimeUnit.DAYS.toSeconds(90);

    /**
     * Milestones in seconds, e.g. TWO_HOURS = 7200, compared with the stored cumulative session
     * time.
     */
    private static final long HALF_HOUR = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
    private static final long TWO_HOURS = TimeUnit.HOURS.toSeconds(2);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);
    // endregion

    // region Fields
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Makes onAppStart check the milestones at most once per instance, even if the app-start
     * callback repeats.
     */
    private boolean isEventSessionsSent = false;
    // endregion

    // region Init
    MRGSFirebaseAnalytics() {
    }

    /**
     * Must run before any send method, otherwise firebaseAnalytics stays null.
     */
    void init(Context appContext) {
        FirebaseApp.initializeApp(appContext);
        firebaseAnalytics = FirebaseAnalytics.getInstance(appContext);
    }

    /**
     * Logs an error but still returns null if createInstance has not run, so callers must handle
     * null.
     */
    public static MRGSFirebaseAnalytics getInstance() {
        if (instance == null) {
            MRGSLog.error("MRGSFirebase getInstance called before init!!!");
        }

        return instance;
    }

    /**
     * Replaces any earlier instance; the new one has no FirebaseAnalytics until init is called on
     * it.
     */
    static MRGSFirebaseAnalytics createInstance() {
        instance = new MRGSFirebaseAnalytics();
        return instance;
    }
    // endregion

    // region Public
    void onAppStart() {
        if (!isEventSessionsSent) {
            isEventSessionsSent = true;
            trackTotalSession();
        }
    }

    /**
     * Copies the map into a Bundle and delegates to the Bundle overload. Only String, Integer,
     * Boolean and Float values are copied, so entries of other types and null values drop out of
     * the event.
     */
    public void sendEvent(String stringID, Map<String, Object> params) {
        MRGSLog.function();

        // An empty name or a null map sends nothing, while an empty map still sends the event with
        // no parameters.
        if (MRGSStringUtils.isEmpty(stringID) || params == null) {
            return;
        }

        Bundle bundle = new Bundle();

        for (Map.Entry<String, Object> entry : params.entrySet()) {

            if(entry.getValue() instanceof String) bundle.putString(entry.getKey(), (String) entry.getValue());
            if(entry.getValue() instanceof Integer) bundle.putInt(entry.getKey(), (Integer) entry.getValue());
            if(entry.getValue() instanceof Boolean) bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            if(entry.getValue() instanceof Float) bundle.putFloat(entry.getKey(), (Float) entry.getValue());

        }

        sendEvent(stringID,bundle);
    }

    /**
     * Same guards as the map overload; the bundle goes to Firebase unchanged.
     */
    public void sendEvent(String stringID, Bundle params) {
        MRGSLog.function();

        if (MRGSStringUtils.isEmpty(stringID) || params == null) {
            return;
        }

        firebaseAnalytics.logEvent(stringID, params);
    }

    /**
     * googleItem is the store's product JSON. If it fails to parse, or if productId,
     * price_amount_micros, price_currency_code or type is missing, the call ends without logging.
     * valueUSD comes from the server response and becomes the reported value.
     */
    void trackPurchase(
            String googleItem,
            String googleData,
            String googleSignature,
            double valueUSD,
            boolean isFirstPayment) {
        // handle purchase details
        MRGSMap purchaseDetails = MRGSJson.mapWithString(googleItem);
        if (purchaseDetails == null) {
            return;
        }

        Object sku = purchaseDetails.get("productId");
        Object priceLocalMicros = purchaseDetails.get("price_amount_micros");
        Object currencyLocal = purchaseDetails.get("price_currency_code");
        Object type = purchaseDetails.get("type");

        if (sku == null || priceLocalMicros == null || currencyLocal == null || type == null) {
            return;
        }

        // 1.000.000 micros is one unit of the local currency
        double priceLocal = (Double.valueOf(priceLocalMicros.toString())) * 0.000001;
        String currencyLocalStr = currencyLocal.toString();

        // E.g. price_amount_micros 4990000 gives priceLocal 4.99. productId must be a string for
        // this cast.
        sendPurchase((String) sku, priceLocal, currencyLocalStr, valueUSD, isFirstPayment);
    }
    // endregion

    // region Private
    private void sendPurchase(String sku,
                              double price_local,
                              String currency_local,
                              double value,
                              boolean isFirstPayment) {
        // Logs the base event and the USD tiers first, then the window events, and all of them
        // share privateParams. Each window check reads the clock on its own.
        MRGSLog.function();
        // prepare private params for event
        Bundle privateParams = new Bundle();
        privateParams.putString("sku", sku);
        privateParams.putDouble(VALID_PURCHASE_PRICE_LOCAL, price_local);
        privateParams.putString(VALID_PURCHASE_CURRENCY_LOCAL, currency_local);
        // The first-payment flag is sent as 1 or 0, not as a boolean.
        privateParams.putInt(VALID_PURCHASE_FIRST_PAYMENT, isFirstPayment ? 1 : 0);
        privateParams.putDouble(FirebaseAnalytics.Param.VALUE, value);
        privateParams.putString(FirebaseAnalytics.Param.CURRENCY, VALID_PURCHASE_CURRENCY_DEFAULT);

        // send event with params
        MRGSLog.v(String.format("MRGSFirebase: Sending event - %s with parameters - %s", VALID_PURCHASE, privateParams.toString()));
        firebaseAnalytics.logEvent(VALID_PURCHASE, privateParams);
        // The tier events depend only on the USD value, not on the registration time.
        sendValidPurchaseEvent(value);

        // Gives -1 when the record is undecodable or lacks the key.
        int registerTime = getRegisterTime();

        // -1 means no decodable registration info; the window events are then skipped.
        if (registerTime >= 0) {
            // The windows are nested, so their events add up. A purchase 3 days (259200 s) after
            // registration is past DAY (86400) but within 7, 14, 28 and 90 days. That gives four
            // window events, plus four unique ones for a first payment.
            if (isFirstDayAfterRegistration(registerTime)) {
                MRGSLog.v("MRGSFirebase " + FIRST_DAY_PURCHASE);
                firebaseAnalytics.logEvent(FIRST_DAY_PURCHASE, privateParams);
                if (isFirstPayment) {
                    MRGSLog.v("MRGSFirebase " + UNIQUE_DAY_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_DAY_PURCHASE, privateParams);
                }
            }

            if (isFirstWeekAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_WEEK_PURCHASE, privateParams);
                MRGSLog.v("MRGSFirebase "+FIRST_WEEK_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.v("MRGSFirebase " + UNIQUE_WEEK_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_WEEK_PURCHASE, privateParams);
                }
            }

            if (isTwoWeeksAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_TWO_WEEKS_PURCHASE, privateParams);
                MRGSLog.v("MRGSFirebase "+FIRST_TWO_WEEKS_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.v("MRGSFirebase " + UNIQUE_TWO_WEEKS_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_TWO_WEEKS_PURCHASE, privateParams);
                }
            }

            if (isFirstMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_MONTH_PURCHASE, privateParams);
                MRGSLog.v("MRGSFirebase "+FIRST_MONTH_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.v("MRGSFirebase " + UNIQUE_MONTH_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_MONTH_PURCHASE, privateParams);
                }
            }

            if (isThreeMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(THREE_MONTH_PURCHASE, privateParams);
                MRGSLog.v("MRGSFirebase "+THREE_MONTH_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.v("MRGSFirebase " + UNIQUE_THREE_MONTH_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_THREE_MONTH_PURCHASE, privateParams);
                }
            }

        } else {
            MRGSLog.v("MRGSFirebase no register time");
        }
    }

    /**
     * Each threshold sits 0.2 below the round amount, so a price such as 4.99 counts. The tiers
     * add up: 12.0 USD fires the 5 and 10 events, and 120.0 fires all four.
     */
    private void sendValidPurchaseEvent(double inappPrice) {
        // Inapp Price more than 5 USD
        if (inappPrice > 4.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_5_DOLLARS_PLUS, null);
            MRGSLog.v("Sending action - " + VALID_PURCHASE_5_DOLLARS_PLUS);
        }

        // Inapp Price more than 10 USD
        if (inappPrice > 9.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_10_DOLLARS_PLUS, null);
            MRGSLog.v("Sending action - " + VALID_PURCHASE_10_DOLLARS_PLUS);
        }

        // Inapp Price more than 50 USD
        if (inappPrice > 49.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_50_DOLLARS_PLUS, null);
            MRGSLog.v("Sending action - " + VALID_PURCHASE_50_DOLLARS_PLUS);
        }

        // Inapp Price more than 100 USD
        if (inappPrice > 99.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_100_DOLLARS_PLUS, null);
            MRGSLog.v("Sending action - " + VALID_PURCHASE_100_DOLLARS_PLUS);
        }
    }

    /**
     * Registration time comes from the stored, encoded application record; returns -1 when the
     * record can not be decoded or lacks the key.
     */
    int getRegisterTime() {
        // Reads the encoded record saved under ServiceAppKey; loadAppInfo turns it into a map, or
        // null when it does not unarchive to one.
        String mrgsApp = MRGS.getUserDefaults(ServiceAppKey, null);
        MRGSMap application = loadAppInfo(mrgsApp);

        if (application == null) {
            return -1;
        }

        // A record without the key also yields -1, the same as a decode failure.
        return application.get(RegisterTimeKey, -1);
    }

    /**
     * Inclusive at both ends: a registration exactly 86400 s ago still counts. A registration time
     * later than now gives a negative difference and matches no window.
     */
    boolean isFirstDayAfterRegistration(int registerTime) {
        int secondsSinceRegistration = MRGS.timeUnix() - registerTime;
        return (secondsSinceRegistration >= 0 && secondsSinceRegistration <= DAY);
    }

    boolean isFirstWeekAfterRegistration(int registerTime) {
        int secondsSinceRegistration = MRGS.timeUnix() - registerTime;
        return (secondsSinceRegistration >= 0 && secondsSinceRegistration <= WEEK);
    }

    boolean isTwoWeeksAfterRegistration(int registerTime) {
        int secondsSinceRegistration = MRGS.timeUnix() - registerTime;
        return (secondsSinceRegistration >= 0 && secondsSinceRegistration <= TWO_WEEKS);
    }

    boolean isFirstMonthAfterRegistration(int registerTime) {
        int secondsSinceRegistration = MRGS.timeUnix() - registerTime;
        return (secondsSinceRegistration >= 0 && secondsSinceRegistration <= MONTH);
    }

    boolean isThreeMonthAfterRegistration(int registerTime) {
        int secondsSinceRegistration = MRGS.timeUnix() - registerTime;
        return (secondsSinceRegistration >= 0 && secondsSinceRegistration <= THREE_MONTHS);
    }

    /**
     * Fires each milestone crossed since the last report. Example: with 2400 s (40 min) last
     * reported and a total of 7800 s (130 min), the 60 and 120 min events fire but the 30 min one
     * does not.
     */
    private void trackTotalSession() {
        final long totalSessionTime = loadTotalSessionTime();
        final long lastReportedTotalSessionTime = MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);

        MRGSLog.vp(String.format(
                Locale.ENGLISH,
                "Received cumulative session time - %d min. Last reported - %d min.",
                totalSessionTime/60,
                lastReportedTotalSessionTime/60));

        if (totalSessionTime >= HALF_HOUR && lastReportedTotalSessionTime < HALF_HOUR) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_30_MIN, null);
        }

        if (totalSessionTime >= ONE_HOURS && lastReportedTotalSessionTime < ONE_HOURS) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_60_MIN, null);
        }

        if (totalSessionTime >= TWO_HOURS && lastReportedTotalSessionTime < TWO_HOURS) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_120_MIN, null);
        }

        if (totalSessionTime >= THREE_HOURS && lastReportedTotalSessionTime < THREE_HOURS) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_180_MIN, null);
        }

        // Written even when no event fired, so the next start compares against this start's total.
        MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, totalSessionTime);
    }

    /**
     * Base64-decodes the stored string, runs it through MRGS.decode with key bytes taken from
     * MRGSDefine, then unarchives the result. Anything that is not an MRGSMap gives null.
     */
    private MRGSMap loadAppInfo(String infoString) {
        byte bytesDecoded[] = Base64.decode(infoString, Base64.DEFAULT);

        String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        byte[] keyBytes = encryptString.getBytes();

        byte[] decrypted = MRGS.decode(bytesDecoded, keyBytes);

        Object info = MRGSArchive.unarchiveObjectWithData(decrypted);

        if (info instanceof MRGSMap) {
            return (MRGSMap)info;
        }

        return null;
    }

    /**
     * Defaults to 0 when nothing is stored, which fires no milestone.
     */
    private long loadTotalSessionTime() {
        return MRGS.getUserDefaults(allSessionKey, 0);
    }
    // endregion

}
