/*
 * Turns each recommendation action into a tracker event. The three offer methods wrap their
 * arguments in an MRGSRecSysEvent with a fixed action name, and trackEvent flattens that event
 * into a params map and hands it to the shared Tracker with the recsys endpoint path.
 */
package ru.pelraro.mrgservice.recsys.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRecommendations;
import ru.pelraro.mrgservice.recsys.MRGSRecSysEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvents;
import ru.pelraro.mrgservice.tracker.Tracker;

/**
 * Sends the recommendation events to the server as tracker events.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RecSysImpl extends MRGSRecommendations {

    private static final String ENDPOINT = "/recsys/event/";

    public RecSysImpl() {
    }

    @Override
    public void offerView(String uid, MRGSMap score) {
        trackEvent(new MRGSRecSysEvent("view", uid, score));
    }

    @Override
    public void offerClick(String uid, MRGSMap score) {
        trackEvent(new MRGSRecSysEvent("click", uid, score));
    }

    @Override
    public void offerBuy(String uid, MRGSMap score) {
        trackEvent(new MRGSRecSysEvent("buy", uid, score));
    }

    @Override
    public void trackEvent(@NonNull MRGSRecSysEvent event) {
        // A fresh map for each event, with "action" and "uid" always set.
        Map<String, Object> params = new HashMap<>();
        params.put("action", event.getAction());
        params.put("uid", event.getUid());
        // Without properties the "params" key is left out rather than sent empty; otherwise the
        // whole map goes as one JSON string.
        if (event.getParams() != null) {
            params.put("params", MRGSJson.toJson(event.getParams()));
        }
        Tracker.getInstance().trackEvent(new MRGSTrackerEvents.ComposableEvent(ENDPOINT, params));
    }
}
