/*
 * Drives the COPPA flow: it decides whether the consent dialog must be shown, shows it or reports
 * why not, and forwards email send and check requests to the API. The decision reads flags from a
 * lazily created CoppaStorage and from AgreementCenter, and falls back to a country lookup.
 * Results of the show flow pass through a ResultHandler, which fans them out to the stored
 * listener and an optional per-call callback. setUp must run before the flow is started, and
 * storage exists only after a call that receives a Context.
 */
package ru.pelraro.mrgservice.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAException;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAParameters;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;
import ru.pelraro.mrgservice.coppa.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.coppa.internal.api.Callback;
import ru.pelraro.mrgservice.coppa.internal.api.CoppaApi;
import ru.pelraro.mrgservice.coppa.internal.api.CoppaApiImpl;
import ru.pelraro.mrgservice.coppa.internal.ui.CoppaDialog;
import ru.pelraro.mrgservice.coppa.internal.ui.CoppaOptions;
import ru.pelraro.mrgservice.data.Country;
import ru.pelraro.mrgservice.internal.AgreementCenter;
import ru.pelraro.mrgservice.internal.CountryFetcher;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.BiConsumer;
import ru.pelraro.mrgservice.utils.optional.Consumer;
import ru.pelraro.mrgservice.utils.optional.Provider;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class CoppaIml extends MRGSCOPPA {
    /**
     * Country codes for which isUnderUk reports true; the fetched code must match one of them
     * exactly, including case.
     */
    private static final String[] countryCodes = new String[]{"GB", "US"};

    private final MRGSCOPPAParameters parameters = new MRGSCOPPAParameters();
    /**
     * Volatile so a storage created under the lock in initStorageOnce is seen by unsynchronized
     * reads in shouldShowCoppaInternal.
     */
    private volatile CoppaStorage storage; // the storage inits on first usage

    /**
     * Built once in the constructor with providers that read appId and appSecret lazily, so the
     * API can exist before setUp is called.
     */
    private final CoppaApi api;
    private static final int ERROR_NETWORK_REQUEST = MRGSCOPPAException.ERROR_CODE_NETWORK;

    @Nullable private String appId;
    @Nullable private String appSecret;
    @Nullable private OnShowResultListener listener;

    public CoppaIml() {
        final Provider<String> appIdProvider = new AppIdProvider(this);
        final Provider<String> secretProvider = new AppSecretProvider(this);
        this.api = new CoppaApiImpl(appIdProvider, secretProvider);
    }

    /**
     * Synchronized with a null check so concurrent first calls create one storage; later contexts
     * are ignored once it exists.
     */
    private synchronized void initStorageOnce(@NonNull Context c) {
        if (storage == null) {
            MRGService.setAppContext(c);
            storage = new CoppaStorage(c);
        }
    }

    @Nullable
    public CoppaStorage getEmailStorage() {
        return storage;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Override
    public void setUp(@NonNull final String appId, @NonNull final String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    public void setOnShowResultListener(@Nullable final OnShowResultListener listener) {
        this.listener = listener;
    }

    @Nullable
    public String getAppSecret() {
        return appSecret;
    }

    @NonNull
    @Override
    public MRGSCOPPAParameters getParameters() {
        return parameters;
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull final Activity activity) {
        showCoppaFlowIfNeed(activity, null);
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull final Activity activity,
                                    final OnShowResultCallback callback) {
        // Collects up to two receivers: the listener set at call time and the per-call callback
        // wrapped in an adapter, so both get the same result.
        final List<OnShowResultListener> listeners = new ArrayList<>();
        final OnShowResultListener listener = this.listener;
        if (listener != null) {
            listeners.add(listener);
        }
        if (callback != null) {
            listeners.add(new OnShowResultListenerAdapter(callback));
        }
        final ResultHandler handler = new ResultHandler(listeners);

        // The handler is built before this check so that even a null activity reports an error to
        // the listeners instead of failing silently.
        if (activity == null) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: activity cannot be null");
            ResultHandler.sendError(handler, MRGSCOPPAException.activityNotFound());
            return;
        } else {
            initStorageOnce(activity.getApplicationContext());
        }

        // The flow cannot run without credentials, because the dialog options and the API both
        // depend on appId and appSecret.
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            Log.d("COPPA", "showCoppaFlowIfNeed, failed: appId and secret cannot be null or empty");
            ResultHandler.sendError(handler, MRGSCOPPAException.appIdNotSet());
            return;
        }

        // Shows the dialog when the decision is true; otherwise it passes the reason to the
        // handler, which reports it as a finished result.
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean showCoppa, MRGSCOPPAShowResult.Reason reason) {
                if (showCoppa) {
                    final CoppaOptions options = CoppaOptions.builder()
                            .setAppId(appId)
                            .setBirthdayFile(parameters.getBirthdayFile())
                            .setEmailFile(parameters.getEmailFile())
                            .setCheckFile(parameters.getCheckFile())
                            .setRestrictFile(parameters.getRestrictFile())
                            .setRestrictEnabled(parameters.isRestrictEnabled())
                            .build();
                    CoppaDialog.show(activity, options, handler);
                } else {
                    ResultHandler.sendResult(handler, reason);
                }
            }
        });
    }

    /**
     * Without a consumer no country fetch is made; a null country or country code counts as false.
     */
    @Override
    public void isUnderUk(@NonNull final Consumer<Boolean> consumer) {
        if (consumer != null) {
            CountryFetcher.fetchCountry(new Consumer<Country>() {
                @Override
                public void accept(Country country) {
                    final boolean result = country != null && country.country != null && isUK(country.country);
                    consumer.accept(result);
                }
            });
        }
    }

    /**
     * Builds a sorted set on each call; lookup is case-sensitive, so "gb" does not match "GB".
     */
    private boolean isUK(final String country) {
        Log.d(TAG, "isUK: " + country);
        return new TreeSet<>(Arrays.asList(countryCodes))
                .contains(country);
    }

    /**
     * Does not create storage, so before any Context-taking call it always answers false with the
     * UNKNOWN reason.
     */
    @Override
    public void shouldShowCoppa(@NonNull final Consumer<Boolean> consumer) {
        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean showCoppa, MRGSCOPPAShowResult.Reason reason) {
                if (consumer != null) {
                    consumer.accept(showCoppa);
                }
            }
        });
    }

    @Override
    public void shouldShowCoppa(@NonNull final Context c, @NonNull final Consumer<Boolean> consumer) {
        // Unlike the overload above, this creates storage first, so the stored flags are actually
        // consulted.
        initStorageOnce(c);

        shouldShowCoppaInternal(new BiConsumer<Boolean, MRGSCOPPAShowResult.Reason>() {
            @Override
            public void accept(Boolean showCoppa, MRGSCOPPAShowResult.Reason reason) {
                if (consumer != null) {
                    consumer.accept(showCoppa);
                }
            }
        });
    }

    /**
     * The checks run in a fixed order and the first one that matches wins. A stored adult
     * acceptance always hides the flow. Pending emails show it. A past accepted email shows it
     * only when a new agreement version exists. Otherwise a previously accepted agreement hides
     * it, and the country check decides last. For example, a user with pending emails who was also
     * accepted as an adult gets false with USER_OVERAGED, because that check comes first.
     */
    private void shouldShowCoppaInternal(@NonNull final BiConsumer<Boolean, MRGSCOPPAShowResult.Reason> consumer) {
        // Storage is null until a call that received a Context has run.
        if (storage == null) {
            Log.d(TAG, " shouldShowCoppaInternal: WARNING!!! Storage is null");
            consumer.accept(false, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        if (storage.wasAcceptedAdultUser()) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            return;
        }

        // Pending means a stored email list exists in preferences, which is true even if that list
        // later fails to decode.
        if (storage.hasSavedPendingEmails()) {
            consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            return;
        }

        final AgreementCenter agreementCenter = AgreementCenter.getInstance();

        if (storage.hasAtLeastOneAcceptedEmail()) {
            if (agreementCenter.hasNewAgreementVersion()) {
                consumer.accept(true, MRGSCOPPAShowResult.Reason.UNKNOWN);
            } else {
                consumer.accept(false, MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES);
            }
            return;
        }

        if (agreementCenter.isAgreementAcceptedAtLeastOnce()) {
            consumer.accept(false, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
        } else {
            isUnderUk(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean isUk) {
                    // The country callback can arrive asynchronously, so the consumer may run
                    // after this method returns.
                    consumer.accept(isUk, isUk ? MRGSCOPPAShowResult.Reason.UNKNOWN :  MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA);
                }
            });
        }
    }

    @Override
    public void sendEmail(@NonNull final String email,
                          @NonNull final OnResponseCallback<MRGSSendEmailResult> callback) {
        // The network call runs off the calling thread, and both outcomes are posted back to the
        // UI thread.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                sendEmailInternal(email, callback);
            }
        });
    }

    @WorkerThread
    private void sendEmailInternal(@NonNull final String email,
                                   final OnResponseCallback<MRGSSendEmailResult> callback) {
        api.createEmail(email, new Callback<JSONObject>() {
            @Override
            public void onSuccess(final JSONObject response) {
                if (callback != null) {
                    // The result is parsed on the worker thread so that only the callback
                    // invocation runs on the UI thread.
                    final MRGSSendEmailResult result = MRGSSendEmailResult.from(response);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final Exception e) {
                if (callback != null) {
                    // Every API failure is reported with the network error code and the exception
                    // message, whatever the actual cause.
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void checkEmails(@NonNull final List<String> tokens,
                            @NonNull final OnResponseCallback<MRGSCheckEmailResult> callback) {
        // Runs in the background like sendEmail; the token list is passed to the API as given.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                checkResultInternal(tokens, callback);
            }
        });
    }

    @WorkerThread
    private void checkResultInternal(@NonNull final List<String> tokens,
                                     final OnResponseCallback<MRGSCheckEmailResult> callback) {
        api.checkEmail(tokens, new Callback<JSONArray>() {
            @Override
            public void onSuccess(final JSONArray response) {
                if (callback != null) {
                    // The whole response array is handed to MRGSCheckEmailResult.from, which
                    // decides how entries are read.
                    final MRGSCheckEmailResult result = MRGSCheckEmailResult.from(response);
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(result);
                        }
                    });
                }
            }

            @Override
            public void onFailure(final Exception e) {
                if (callback != null) {
                    // This maps failures the same way as in sendEmailInternal, with one error code
                    // for all causes.
                    final MRGSError error = new MRGSError(ERROR_NETWORK_REQUEST, e.getMessage());
                    MRGSThreadUtil.invokeInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(error);
                        }
                    });
                }
            }
        });
    }
}
