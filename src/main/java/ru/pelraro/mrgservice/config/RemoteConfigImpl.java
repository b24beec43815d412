/*
 * Caches the latest project config and tells registered listeners when it changes. updateConfig
 * only sends the request. The reply comes back through uploadFinished, which parses the "response"
 * object into an MRGSConfig, stores it and notifies listeners. Each failure path goes to
 * uploadFailed, which only logs and keeps any earlier config. Until a reply succeeds, getConfig
 * returns null and hasConfig is false.
 */
package ru.pelraro.mrgservice.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.TransferManager;

/**
 * A default implementation of {@link MRGSRemoteConfig}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Nullable
    private MRGSConfig config = null;
    private final List<OnUpdateConfigListener> listeners = new ArrayList<>();

    RemoteConfigImpl() {
    }

    @Override
    public boolean hasConfig() {
        return config != null;
    }

    @Override
    @Nullable
    public MRGSConfig getConfig() {
        return config;
    }

    @Override
    public void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener) {
        // Null listeners are dropped. The same listener added twice is stored twice and is called
        // twice per update.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean removeOnUpdateConfigListener(@NonNull OnUpdateConfigListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public void updateConfig() {
        TransferManager.serviceApi().config();
    }

    private void setConfig(@NonNull MRGSConfig config) {
        this.config = config;
        notifyUpdate();
    }

    private void notifyUpdate() {
        if (this.config != null) {
            // Iterates over a copy, so a listener that adds or removes listeners during its
            // callback does not disturb the loop.
            for (OnUpdateConfigListener listener : new ArrayList<>(listeners)) {
                listener.onConfigUpdated(this.config);
            }
        }
    }

    // MRGSTransferManagerDelegate

    @Override
    public void uploadFinished(String responseJson, MRGSMap request) {
        final MRGSMap resultMap = MRGSJson.mapWithString(responseJson);
        // A reply that can't be parsed into a map, or that has no "action" entry, is dropped
        // without calling uploadFailed.
        if (resultMap == null || resultMap.valueForKey("action") == null) return;

        if (!resultMap.containsKey("response")) {
            uploadFailed(null, "response is null", request);
            return;
        }

        final MRGSMap responseMap = (MRGSMap) resultMap.get("response");
        // An empty "response" map counts as a failure, so an empty config never replaces a stored
        // one.
        if (responseMap == null || responseMap.isEmpty()) {
            uploadFailed(null, "response is null", request);
            return;
        }

        try {

            final MRGSConfig config = MRGSConfig.from(new JSONObject(responseMap.asJsonString()));
            // setConfig notifies listeners before the success line below is logged.
            setConfig(config);

            MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());

        } catch (JSONException e) {
            uploadFailed(null, e.getMessage(), request);
        }
    }

    @Override
    public void uploadFailed(MRGSMap error, String message, MRGSMap request) {
        MRGSLog.vp(TAG + " update config, failed: " + message);
    }
}
