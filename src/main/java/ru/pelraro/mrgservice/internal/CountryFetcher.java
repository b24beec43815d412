/*
 * Looks up the device's country and region from the SDK server off the main thread and delivers
 * the answer on the UI thread. fetchCountry runs a GET through RestClient on a background thread
 * and parses the JSON body into a Country. It then posts the result to the consumer, which gets
 * null after a non-success status or any exception.
 */
package ru.pelraro.mrgservice.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.utils.optional.Consumer;

/**
 * Asks the SDK server where the device is: a GET of {@code MRGSHost.getCountry()}, answered with
 * {"country": "US", "region": "CA"}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class CountryFetcher {

    private static final String J_COUNTRY = "country";
    private static final String J_REGION = "region";

    private CountryFetcher() {
    }

    /**
     * Looks the country up in the background; the consumer gets it on the main thread, or null
     * when the lookup failed.
     */
    public static void fetchCountry(@NonNull final Consumer<Country> consumer) {
        // The request blocks on the network, so it runs away from the main thread.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Country country = null;
                try {
                    HttpRequest request = new HttpRequest.Builder().url(MRGService.getMRGSHost().getCountry()).get().build();
                    HttpResponse response = new RestClient().newCall(request).execute();
                    if (response.isSuccessful()) {
                        JSONObject json = new JSONObject(response.body());
                        // The null fallback keeps a missing field null instead of empty: a body of
                        // {"country":"US"} gives region null.
                        country = new Country(json.optString(J_COUNTRY, null), json.optString(J_REGION, null));
                    } else {
                        MRGSLog.error("CountryFetcher: the server answered " + response.code());
                    }
                } catch (Exception e) {
                    MRGSLog.error("CountryFetcher: the lookup failed", e);
                }
                // The inner Runnable needs a final variable, so the result is copied into one.
                final Country result = country;
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        consumer.accept(result);
                    }
                });
            }
        });
    }
}
