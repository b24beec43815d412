/*
 * Collects the values of one tracker event and turns them into a JSON object. A caller fills up to
 * forty-one typed slots through plain setters: twenty strings, ten integers, ten floats and a
 * level. Free-form key/value pairs go in through putParam or putParams and land in extraParams. On
 * every call, getEventParams builds a fresh map of the typed slots under their PARAM_ keys. toJson
 * then writes that map first and extraParams second into one JSONObject, so a free-form entry
 * whose key matches a typed slot replaces it. The endpoint is fixed at construction, must be
 * nonempty and never appears in the JSON body.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * The constructors are package-private, so code outside this package gets an instance only through
 * subclasses with public constructors, such as those in MRGSTrackerEvents. Subclasses can override
 * getEventParams to add their own keys next to the typed slots.
 */
public class MRGSTrackerEvent {

    /**
     * Level
     */
    public static final String PARAM_LEVEL = "level";

    /**
     * Custom string value #1
     */
    public static final String PARAM_CUSTOM_STRING_1 = "customString_1";
    /**
     * Custom string value #2
     */
    public static final String PARAM_CUSTOM_STRING_2 = "customString_2";
    /**
     * Custom string value #3
     */
    public static final String PARAM_CUSTOM_STRING_3 = "customString_3";
    /**
     * Custom string value #4
     */
    public static final String PARAM_CUSTOM_STRING_4 = "customString_4";
    /**
     * Custom string value #5
     */
    public static final String PARAM_CUSTOM_STRING_5 = "customString_5";
    /**
     * Custom string value #6
     */
    public static final String PARAM_CUSTOM_STRING_6 = "customString_6";
    /**
     * Custom string value #7
     */
    public static final String PARAM_CUSTOM_STRING_7 = "customString_7";
    /**
     * Custom string value #8
     */
    public static final String PARAM_CUSTOM_STRING_8 = "customString_8";
    /**
     * Custom string value #9
     */
    public static final String PARAM_CUSTOM_STRING_9 = "customString_9";
    /**
     * Custom string value #10
     */
    public static final String PARAM_CUSTOM_STRING_10 = "customString_10";
    /**
     * Custom string value #11
     */
    public static final String PARAM_CUSTOM_STRING_11 = "customString_11";
    /**
     * Custom string value #12
     */
    public static final String PARAM_CUSTOM_STRING_12 = "customString_12";
    /**
     * Custom string value #13
     */
    public static final String PARAM_CUSTOM_STRING_13 = "customString_13";
    /**
     * Custom string value #14
     */
    public static final String PARAM_CUSTOM_STRING_14 = "customString_14";
    /**
     * Custom string value #15
     */
    public static final String PARAM_CUSTOM_STRING_15 = "customString_15";
    /**
     * Custom string value #16
     */
    public static final String PARAM_CUSTOM_STRING_16 = "customString_16";
    /**
     * Custom string value #17
     */
    public static final String PARAM_CUSTOM_STRING_17 = "customString_17";
    /**
     * Custom string value #18
     */
    public static final String PARAM_CUSTOM_STRING_18 = "customString_18";
    /**
     * Custom string value #19
     */
    public static final String PARAM_CUSTOM_STRING_19 = "customString_19";
    /**
     * Custom string value #20
     */
    public static final String PARAM_CUSTOM_STRING_20 = "customString_20";

    /**
     * Custom integer value #1
     */
    public static final String PARAM_CUSTOM_INT_1 = "customInt_1";
    /**
     * Custom integer value #2
     */
    public static final String PARAM_CUSTOM_INT_2 = "customInt_2";
    /**
     * Custom integer value #3
     */
    public static final String PARAM_CUSTOM_INT_3 = "customInt_3";
    /**
     * Custom integer value #4
     */
    public static final String PARAM_CUSTOM_INT_4 = "customInt_4";
    /**
     * Custom integer value #5
     */
    public static final String PARAM_CUSTOM_INT_5 = "customInt_5";
    /**
     * Custom integer value #6
     */
    public static final String PARAM_CUSTOM_INT_6 = "customInt_6";
    /**
     * Custom integer value #7
     */
    public static final String PARAM_CUSTOM_INT_7 = "customInt_7";
    /**
     * Custom integer value #8
     */
    public static final String PARAM_CUSTOM_INT_8 = "customInt_8";
    /**
     * Custom integer value #9
     */
    public static final String PARAM_CUSTOM_INT_9 = "customInt_9";
    /**
     * Custom integer value #10
     */
    public static final String PARAM_CUSTOM_INT_10 = "customInt_10";

    /**
     * Custom float value #1
     */
    public static final String PARAM_CUSTOM_FLOAT_1 = "customFloat_1";
    /**
     * Custom float value #2
     */
    public static final String PARAM_CUSTOM_FLOAT_2 = "customFloat_2";
    /**
     * Custom float value #3
     */
    public static final String PARAM_CUSTOM_FLOAT_3 = "customFloat_3";
    /**
     * Custom float value #4
     */
    public static final String PARAM_CUSTOM_FLOAT_4 = "customFloat_4";
    /**
     * Custom float value #5
     */
    public static final String PARAM_CUSTOM_FLOAT_5 = "customFloat_5";
    /**
     * Custom float value #6
     */
    public static final String PARAM_CUSTOM_FLOAT_6 = "customFloat_6";
    /**
     * Custom float value #7
     */
    public static final String PARAM_CUSTOM_FLOAT_7 = "customFloat_7";
    /**
     * Custom float value #8
     */
    public static final String PARAM_CUSTOM_FLOAT_8 = "customFloat_8";
    /**
     * Custom float value #9
     */
    public static final String PARAM_CUSTOM_FLOAT_9 = "customFloat_9";
    /**
     * Custom float value #10
     */
    public static final String PARAM_CUSTOM_FLOAT_10 = "customFloat_10";

    /**
     * Each slot is a boxed type, so null can mark a slot with no value; all slots start as null.
     * String slot N is written under PARAM_CUSTOM_STRING_N, so customString1 goes out as
     * "customString_1".
     */
    private String customString1;
    private String customString2;
    private String customString3;
    private String customString4;
    private String customString5;
    private String customString6;
    private String customString7;
    private String customString8;
    private String customString9;
    private String customString10;
    private String customString11;
    private String customString12;
    private String customString13;
    private String customString14;
    private String customString15;
    private String customString16;
    private String customString17;
    private String customString18;
    private String customString19;
    private String customString20;

    /**
     * The integer slots follow the same numbering and go out under "customInt_1" to "customInt_10"
     * in getEventParams.
     */
    private Integer customInt1;
    private Integer customInt2;
    private Integer customInt3;
    private Integer customInt4;
    private Integer customInt5;
    private Integer customInt6;
    private Integer customInt7;
    private Integer customInt8;
    private Integer customInt9;
    private Integer customInt10;

    /**
     * A NaN or infinite value in any float slot makes toJson throw JSONException, because
     * JSONObject rejects non-finite numbers when they are put.
     */
    private Float customFloat1;
    private Float customFloat2;
    private Float customFloat3;
    private Float customFloat4;
    private Float customFloat5;
    private Float customFloat6;
    private Float customFloat7;
    private Float customFloat8;
    private Float customFloat9;
    private Float customFloat10;

    /**
     * Kept apart from the numbered integers and written under PARAM_LEVEL ("level") at the end of
     * getEventParams.
     */
    private Integer level;

    /**
     * Package-private and final, so ComposableEvent.getEndpoint and other classes in this package
     * can read it but nothing can change it after construction. It is not copied into the map that
     * toJson serializes.
     */
    final String endpoint;
    /**
     * Created once and never reassigned, so getExtraParams always hands back this same live map.
     * toJson writes these entries after the typed slots, so they win when a key clashes.
     */
    private final Map<String, Object> extraParams = new HashMap<>();

    /**
     * The endpoint check runs before eventParams is touched, so a bad endpoint throws
     * IllegalArgumentException and nothing is parsed. The parameter string goes to
     * TrackerUtils.optParams unchanged, and that helper fills extraParams from it.
     */
    MRGSTrackerEvent(@NonNull String endpoint, @Nullable String eventParams) {
        if (MRGSStringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be null or empty");
        }
        this.endpoint = endpoint;
        TrackerUtils.optParams(extraParams, eventParams);
    }

    /**
     * Entries are copied with putAll directly rather than through TrackerUtils, so they are stored
     * exactly as given, including null values. Later additions to or removals from the caller's
     * map do not reach this event. toJson's putOpt drops any entry whose key or value is null.
     */
    MRGSTrackerEvent(@NonNull String endpoint, @Nullable Map<String, Object> eventParams) {
        if (MRGSStringUtils.isEmpty(endpoint)) {
            throw new IllegalArgumentException("endpoint can't be null or empty");
        }
        this.endpoint = endpoint;
        // A null map and an empty map give the same result: extraParams stays empty.
        if (eventParams != null && !eventParams.isEmpty()) {
            this.extraParams.putAll(eventParams);
        }
    }

    MRGSTrackerEvent(@NonNull String endpoint) {
        // The cast selects the Map overload. A bare null would match both the String and the Map
        // constructor, and the call would not compile.
        this(endpoint, (Map<String, Object>) null);
    }

    /**
     * Each getter returns the stored reference, or null if the slot was never set. Calling a
     * setter with null clears the slot again, and getEventParams then passes null to
     * TrackerUtils.optParam for that key.
     */
    @Nullable
    public String getCustomString1() {
        return customString1;
    }

    public void setCustomString1(@Nullable String customString1) {
        this.customString1 = customString1;
    }

    @Nullable
    public String getCustomString2() {
        return customString2;
    }

    public void setCustomString2(@Nullable String customString2) {
        this.customString2 = customString2;
    }

    @Nullable
    public String getCustomString3() {
        return customString3;
    }

    public void setCustomString3(@Nullable String customString3) {
        this.customString3 = customString3;
    }

    @Nullable
    public String getCustomString4() {
        return customString4;
    }

    public void setCustomString4(@Nullable String customString4) {
        this.customString4 = customString4;
    }

    @Nullable
    public String getCustomString5() {
        return customString5;
    }

    public void setCustomString5(@Nullable String customString5) {
        this.customString5 = customString5;
    }

    @Nullable
    public String getCustomString6() {
        return customString6;
    }

    public void setCustomString6(@Nullable String customString6) {
        this.customString6 = customString6;
    }

    @Nullable
    public String getCustomString7() {
        return customString7;
    }

    public void setCustomString7(@Nullable String customString7) {
        this.customString7 = customString7;
    }

    @Nullable
    public String getCustomString8() {
        return customString8;
    }

    public void setCustomString8(@Nullable String customString8) {
        this.customString8 = customString8;
    }

    @Nullable
    public String getCustomString9() {
        return customString9;
    }

    public void setCustomString9(@Nullable String customString9) {
        this.customString9 = customString9;
    }

    @Nullable
    public String getCustomString10() {
        return customString10;
    }

    public void setCustomString10(@Nullable String customString10) {
        this.customString10 = customString10;
    }

    @Nullable
    public String getCustomString11() {
        return customString11;
    }

    public void setCustomString11(@Nullable String customString11) {
        this.customString11 = customString11;
    }

    @Nullable
    public String getCustomString12() {
        return customString12;
    }

    public void setCustomString12(@Nullable String customString12) {
        this.customString12 = customString12;
    }

    @Nullable
    public String getCustomString13() {
        return customString13;
    }

    public void setCustomString13(@Nullable String customString13) {
        this.customString13 = customString13;
    }

    @Nullable
    public String getCustomString14() {
        return customString14;
    }

    public void setCustomString14(@Nullable String customString14) {
        this.customString14 = customString14;
    }

    @Nullable
    public String getCustomString15() {
        return customString15;
    }

    public void setCustomString15(@Nullable String customString15) {
        this.customString15 = customString15;
    }

    @Nullable
    public String getCustomString16() {
        return customString16;
    }

    public void setCustomString16(@Nullable String customString16) {
        this.customString16 = customString16;
    }

    @Nullable
    public String getCustomString17() {
        return customString17;
    }

    public void setCustomString17(@Nullable String customString17) {
        this.customString17 = customString17;
    }

    @Nullable
    public String getCustomString18() {
        return customString18;
    }

    public void setCustomString18(@Nullable String customString18) {
        this.customString18 = customString18;
    }

    @Nullable
    public String getCustomString19() {
        return customString19;
    }

    public void setCustomString19(@Nullable String customString19) {
        this.customString19 = customString19;
    }

    @Nullable
    public String getCustomString20() {
        return customString20;
    }

    public void setCustomString20(@Nullable String customString20) {
        this.customString20 = customString20;
    }

    /**
     * The integer accessors behave like the string ones. Because the values are boxed Integers, a
     * caller that unboxes a getter result without checking for null gets a NullPointerException.
     */
    @Nullable
    public Integer getCustomInt1() {
        return customInt1;
    }

    public void setCustomInt1(@Nullable Integer customInt1) {
        this.customInt1 = customInt1;
    }

    @Nullable
    public Integer getCustomInt2() {
        return customInt2;
    }

    public void setCustomInt2(@Nullable Integer customInt2) {
        this.customInt2 = customInt2;
    }

    @Nullable
    public Integer getCustomInt3() {
        return customInt3;
    }

    public void setCustomInt3(@Nullable Integer customInt3) {
        this.customInt3 = customInt3;
    }

    @Nullable
    public Integer getCustomInt4() {
        return customInt4;
    }

    public void setCustomInt4(@Nullable Integer customInt4) {
        this.customInt4 = customInt4;
    }

    @Nullable
    public Integer getCustomInt5() {
        return customInt5;
    }

    public void setCustomInt5(@Nullable Integer customInt5) {
        this.customInt5 = customInt5;
    }

    @Nullable
    public Integer getCustomInt6() {
        return customInt6;
    }

    public void setCustomInt6(@Nullable Integer customInt6) {
        this.customInt6 = customInt6;
    }

    @Nullable
    public Integer getCustomInt7() {
        return customInt7;
    }

    public void setCustomInt7(@Nullable Integer customInt7) {
        this.customInt7 = customInt7;
    }

    @Nullable
    public Integer getCustomInt8() {
        return customInt8;
    }

    public void setCustomInt8(@Nullable Integer customInt8) {
        this.customInt8 = customInt8;
    }

    @Nullable
    public Integer getCustomInt9() {
        return customInt9;
    }

    public void setCustomInt9(@Nullable Integer customInt9) {
        this.customInt9 = customInt9;
    }

    @Nullable
    public Integer getCustomInt10() {
        return customInt10;
    }

    public void setCustomInt10(@Nullable Integer customInt10) {
        this.customInt10 = customInt10;
    }

    /**
     * Float setters accept any Float, including NaN and infinities. No check happens here; the
     * value is only rejected later, when toJson puts it into the JSONObject.
     */
    @Nullable
    public Float getCustomFloat1() {
        return customFloat1;
    }

    public void setCustomFloat1(@Nullable Float customFloat1) {
        this.customFloat1 = customFloat1;
    }

    @Nullable
    public Float getCustomFloat2() {
        return customFloat2;
    }

    public void setCustomFloat2(@Nullable Float customFloat2) {
        this.customFloat2 = customFloat2;
    }

    @Nullable
    public Float getCustomFloat3() {
        return customFloat3;
    }

    public void setCustomFloat3(@Nullable Float customFloat3) {
        this.customFloat3 = customFloat3;
    }

    @Nullable
    public Float getCustomFloat4() {
        return customFloat4;
    }

    public void setCustomFloat4(@Nullable Float customFloat4) {
        this.customFloat4 = customFloat4;
    }

    @Nullable
    public Float getCustomFloat5() {
        return customFloat5;
    }

    public void setCustomFloat5(@Nullable Float customFloat5) {
        this.customFloat5 = customFloat5;
    }

    @Nullable
    public Float getCustomFloat6() {
        return customFloat6;
    }

    public void setCustomFloat6(@Nullable Float customFloat6) {
        this.customFloat6 = customFloat6;
    }

    @Nullable
    public Float getCustomFloat7() {
        return customFloat7;
    }

    public void setCustomFloat7(@Nullable Float customFloat7) {
        this.customFloat7 = customFloat7;
    }

    @Nullable
    public Float getCustomFloat8() {
        return customFloat8;
    }

    public void setCustomFloat8(@Nullable Float customFloat8) {
        this.customFloat8 = customFloat8;
    }

    @Nullable
    public Float getCustomFloat9() {
        return customFloat9;
    }

    public void setCustomFloat9(@Nullable Float customFloat9) {
        this.customFloat9 = customFloat9;
    }

    @Nullable
    public Float getCustomFloat10() {
        return customFloat10;
    }

    public void setCustomFloat10(@Nullable Float customFloat10) {
        this.customFloat10 = customFloat10;
    }

    /**
     * level has its own key, "level", so it never collides with the forty numbered custom keys
     * built in getEventParams.
     */
    @Nullable
    public Integer getLevel() {
        return level;
    }

    public void setLevel(@Nullable Integer level) {
        this.level = level;
    }

    /**
     * Uses the same TrackerUtils.optParam helper that getEventParams applies to the typed slots,
     * with extraParams as the target. A key equal to a PARAM_ constant, for example "customInt_1",
     * overrides that typed slot in toJson output.
     */
    public void putParam(@Nullable String key, @Nullable Object value) {
        TrackerUtils.optParam(extraParams, key, value);
    }

    /**
     * Goes through TrackerUtils.optParams rather than putAll, unlike the Map constructor. Whatever
     * that helper does to each entry therefore applies here but not to maps handed to that
     * constructor.
     */
    public void putParams(@Nullable Map<String, Object> params) {
        TrackerUtils.optParams(extraParams, params);
    }

    /**
     * Worked example: after setLevel(3) and putParam("level", 9), the first loop writes "level":3
     * and the second overwrites it. The result holds "level":9 if putParam stored the pair. A
     * fresh JSONObject is built each time, so editing the result does not change the event.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt skips entries whose key or value is null, so a slot that reaches the map as null
        // never shows up as a JSON null. A non-finite Float throws JSONException here and stops
        // the whole serialization.
        for (Map.Entry<String, Object> entry : getEventParams().entrySet()) {
            json.putOpt(entry.getKey(), entry.getValue());
        }
        // This loop must stay second. putOpt replaces an existing name, and that replacement is
        // what lets free-form params override typed slots; swapping the loops would reverse the
        // precedence.
        for (Map.Entry<String, Object> entry : getExtraParams().entrySet()) {
            json.putOpt(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * Returns the internal map itself, not a copy. Anything a caller in this package adds to or
     * removes from it shows up in later toJson output.
     */
    @NonNull
    Map<String, Object> getExtraParams() {
        return extraParams;
    }

    /**
     * Builds a new HashMap on every call from the current slot values. A subclass override can
     * therefore call super and add keys to the result without touching the event's own state. The
     * map carries no ordering.
     */
    Map<String, Object> getEventParams() {
        // The caller owns this map; it is never stored in a field, so repeated calls do not share
        // entries.
        Map<String, Object> params = new HashMap<>();

        // Strings
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_1, customString1);
        // Each call below pairs a distinct PARAM_ key with its slot, so the order of the calls has
        // no effect on the final contents of the map.
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_2, customString2);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_3, customString3);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_4, customString4);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_5, customString5);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_6, customString6);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_7, customString7);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_8, customString8);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_9, customString9);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_10, customString10);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_11, customString11);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_12, customString12);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_13, customString13);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_14, customString14);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_15, customString15);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_16, customString16);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_17, customString17);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_18, customString18);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_19, customString19);
        TrackerUtils.optParam(params, PARAM_CUSTOM_STRING_20, customString20);

        // Integers
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_1, customInt1);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_2, customInt2);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_3, customInt3);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_4, customInt4);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_5, customInt5);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_6, customInt6);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_7, customInt7);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_8, customInt8);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_9, customInt9);
        TrackerUtils.optParam(params, PARAM_CUSTOM_INT_10, customInt10);

        // Floats
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_1, customFloat1);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_2, customFloat2);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_3, customFloat3);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_4, customFloat4);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_5, customFloat5);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_6, customFloat6);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_7, customFloat7);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_8, customFloat8);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_9, customFloat9);
        TrackerUtils.optParam(params, PARAM_CUSTOM_FLOAT_10, customFloat10);

        // level is added after the forty custom slots. Its key differs from all of theirs, so
        // placing it last overwrites nothing.
        TrackerUtils.optParam(params, PARAM_LEVEL, level);

        // Unlike getExtraParams, the map returned here has no link to the event. CustomEvent
        // relies on this when it adds eventName to the result.
        return params;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every slot, then the endpoint and extraParams. Strings are wrapped in single
        // quotes, so an unset string prints as 'null' while an unset number prints as bare null.
        // extraParams prints through HashMap.toString, with its entries in no fixed order.
        return "MRGSTrackerEvent{" +
                "customString1='" + customString1 + '\'' +
                ", customString2='" + customString2 + '\'' +
                ", customString3='" + customString3 + '\'' +
                ", customString4='" + customString4 + '\'' +
                ", customString5='" + customString5 + '\'' +
                ", customString6='" + customString6 + '\'' +
                ", customString7='" + customString7 + '\'' +
                ", customString8='" + customString8 + '\'' +
                ", customString9='" + customString9 + '\'' +
                ", customString10='" + customString10 + '\'' +
                ", customString11='" + customString11 + '\'' +
                ", customString12='" + customString12 + '\'' +
                ", customString13='" + customString13 + '\'' +
                ", customString14='" + customString14 + '\'' +
                ", customString15='" + customString15 + '\'' +
                ", customString16='" + customString16 + '\'' +
                ", customString17='" + customString17 + '\'' +
                ", customString18='" + customString18 + '\'' +
                ", customString19='" + customString19 + '\'' +
                ", customString20='" + customString20 + '\'' +
                ", customInt1=" + customInt1 +
                ", customInt2=" + customInt2 +
                ", customInt3=" + customInt3 +
                ", customInt4=" + customInt4 +
                ", customInt5=" + customInt5 +
                ", customInt6=" + customInt6 +
                ", customInt7=" + customInt7 +
                ", customInt8=" + customInt8 +
                ", customInt9=" + customInt9 +
                ", customInt10=" + customInt10 +
                ", customFloat1=" + customFloat1 +
                ", customFloat2=" + customFloat2 +
                ", customFloat3=" + customFloat3 +
                ", customFloat4=" + customFloat4 +
                ", customFloat5=" + customFloat5 +
                ", customFloat6=" + customFloat6 +
                ", customFloat7=" + customFloat7 +
                ", customFloat8=" + customFloat8 +
                ", customFloat9=" + customFloat9 +
                ", customFloat10=" + customFloat10 +
                ", level=" + level +
                ", endpoint='" + endpoint + '\'' +
                ", extraParams=" + extraParams +
                '}';
    }
}
