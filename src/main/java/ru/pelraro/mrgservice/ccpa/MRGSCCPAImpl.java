/*
 * Implements the CCPA singleton on top of a persisted state object and a privacy mediator for
 * external SDKs. The stored preference drives the mediator at construction and on every set. A
 * country lookup started by fetchCountryIfNeeded decides the under-CCPA flag through
 * onCountryChanged.
 */
package ru.pelraro.mrgservice.ccpa;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.mrgservice.ccpa.privacy.PrivacyMediator;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.CountryFetcher;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public class MRGSCCPAImpl extends MRGSCCPA {

    private static final String CCPA_REQUIRED_COUNTRY = "US";
    private static final String CCPA_REQUIRED_REGION = "CA";

    private final MRGSCCPAState state;
    private final PrivacyMediator mediator;

    public MRGSCCPAImpl(@NonNull Activity activity) {
        this.state = new MRGSCCPAState(activity);
        this.mediator = new PrivacyMediator(activity);

        // Runs at construction, so external SDKs follow the stored preference from startup.
        updateMediator();
    }

    /**
     * Pushes the stored preference to the mediator. NOT_SHARING always prevents sharing and
     * records that SDKs were disabled. SHARE calls allowShareData only when that record is set, so
     * a first launch with SHARE touches no SDK. A switch from NOT_SHARING back to SHARE re-enables
     * them once.
     */
    private void updateMediator() {
        if (getCCPAUserPreference() == USER_PREFERENCE_NOT_SHARING) {
            Log.v("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData();
        } else if (state.hasDisabledExternalSDKs()) {
            Log.v("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData();
        }
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    @Override
    public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    @Override
    public void setCCPAUserPreference(int preference) {
        // Stores the value and hands it to the external SDKs at once.
        state.setCCPAPreference(preference);
        updateMediator();
    }

    @Override
    public void fetchCountryIfNeeded() {
        // Lookups run only while the flag is false, so once a lookup sets it true, later calls
        // skip fetching and the flag stays true through this path.
        if (!isUnderCCPA()) {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country country) {
                    onCountryChanged(country);
                }
            });
        } else {
            Log.v("MRGSGDPR", "Skip fetch a country cause: " + "User already under CCPA");
        }
    }

    /**
     * A null country leaves the stored flag unchanged; otherwise the flag is overwritten, so a
     * direct call can also set it back to false.
     */
    public void onCountryChanged(@Nullable Country country) {
        if (country != null) {
            String message = String.format("Received country and region info for CCPA - country: %s, region: %s", country.country, country.region);
            Log.v("MRGSGDPR", message);

            state.setUnderCCPA(isCalifornia(country));
        }
    }

    /**
     * Both parts are matched without regard to case: country "us" with region "ca" gives true,
     * while "US" with "NY" gives false.
     */
    private boolean isCalifornia(@NonNull Country country) {
        return CCPA_REQUIRED_COUNTRY.equalsIgnoreCase(country.country)
                && CCPA_REQUIRED_REGION.equalsIgnoreCase(country.region);
    }
}
