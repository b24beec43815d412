package ru.pelraro.mrgservice.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.Map;

/**
 * Helper class for creating AppsFlyer invite links.
 * Wraps {@link LinkGenerator} and returns itself from every setter so calls can be chained.
 */
public final class MRGSAppsFlyerLinkGenerator {

    /**
     * Callbacks for the asynchronous generateLink; both methods are annotated to run on a worker
     * thread, so UI work must be posted back to the main thread.
     */
    public interface ResponseListener {
        @WorkerThread void onResponse(String url);
        @WorkerThread void onResponseError(String error);
    }

    /**
     * Every setter forwards to this one generator, so all settings accumulate on a single link
     * until generateLink is called.
     */
    private final LinkGenerator linkGenerator;

    /**
     * Private so instances come only from generateInviteUrl, which supplies the generator.
     */
    private MRGSAppsFlyerLinkGenerator(@NonNull LinkGenerator linkGenerator) {
        this.linkGenerator = linkGenerator;
    }

    @NonNull
    public static MRGSAppsFlyerLinkGenerator generateInviteUrl(@NonNull Context context) {
        // Each call starts a fresh generator; settings made on one returned instance never carry
        // into the next.
        return new MRGSAppsFlyerLinkGenerator(ShareInviteHelper.generateInviteUrl(context));
    }

    /**
     * Set the part after your OneLink domain for the final link.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setDeeplinkPath(String path) {
        linkGenerator.setDeeplinkPath(path);
        return this;
    }

    /**
     * The base Android deep link. For example: "myapp://".
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setBaseDeeplink(String scheme) {
        linkGenerator.setBaseDeeplink(scheme);
        return this;
    }

    /**
     * Set the Channel name.
     * Example: "facebook", "google", etc
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setChannel(String channelName) {
        linkGenerator.setChannel(channelName);
        return this;
    }

    /**
     * Set the Campaign name.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setCampaign(String campaignName) {
        linkGenerator.setCampaign(campaignName);
        return this;
    }

    /**
     * Set the referrer Name. This is the name of the user who referred the other users.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerName(String referrerName) {
        linkGenerator.setReferrerName(referrerName);
        return this;
    }

    /**
     * Set the referrer Image URL of the user who referred the other users.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerImageURL(String referrerImageURL) {
        linkGenerator.setReferrerImageURL(referrerImageURL);
        return this;
    }

    /**
     * Set the Customer ID. This is the user ID who referred the other users.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerCustomerId(String referrerCustomerId) {
        linkGenerator.setReferrerCustomerId(referrerCustomerId);
        return this;
    }

    /**
     * Add custom data to the link as a key-value pair.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameter(String key, String value) {
        linkGenerator.addParameter(key, value);
        return this;
    }

    /**
     * Add custom data to the link as key-value pairs.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator addParameters(Map<String, String> parameters) {
        linkGenerator.addParameters(parameters);
        return this;
    }

    /**
     * Set a branded domain for the link.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setBrandDomain(String brandDomain) {
        linkGenerator.setBrandDomain(brandDomain);
        return this;
    }

    /**
     * Set the referrer UID. This is the user ID who referred the other users.
     */
    @NonNull
    public MRGSAppsFlyerLinkGenerator setReferrerUID(String referrerUID) {
        linkGenerator.setReferrerUID(referrerUID);
        return this;
    }

    /**
     * Generate Link to share.
     */
    @NonNull
    public String generateLink() {
        // Builds the link from whatever has been set so far, synchronously on the calling thread.
        return linkGenerator.generateLink();
    }

    /**
     * Generate Link to share asynchronously; the result is delivered to the listener.
     */
    public void generateLink(@NonNull Context context, @NonNull final ResponseListener listener) {
        // Adapts the AppsFlyer listener to ResponseListener so callers never depend on the
        // AppsFlyer callback type; results are passed through unchanged.
        linkGenerator.generateLink(context, new CreateOneLinkHttpTask.ResponseListener() {
            @Override
            public void onResponse(String link) {
                // Runs on whatever thread AppsFlyer uses for the response, which the interface
                // marks as a worker thread.
                listener.onResponse(link);
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }
        });
    }
}
