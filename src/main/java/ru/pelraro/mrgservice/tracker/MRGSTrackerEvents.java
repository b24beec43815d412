/*
 * Provides two public subclasses of MRGSTrackerEvent. CustomEvent is fixed to one endpoint and
 * adds an eventName key to the typed parameters. ComposableEvent takes any endpoint plus an
 * initial parameter map and exposes that endpoint.
 */
package ru.pelraro.mrgservice.tracker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class MRGSTrackerEvents {

    public static class CustomEvent extends MRGSTrackerEvent {

        private static final String DEFAULT_ENDPOINT = "/event/custom/add/";
        private static final String DEFAULT_EVENT_NAME = "not_set";

        private static final String PARAM_EVENT_NAME = "eventName";

        private final String eventName;

        public CustomEvent(@NonNull String eventName) {
            super(DEFAULT_ENDPOINT);
            // A name that MRGSStringUtils.isNotEmpty rejects is replaced with DEFAULT_EVENT_NAME.
            this.eventName = !MRGSStringUtils.isNotEmpty(eventName) ? DEFAULT_EVENT_NAME : eventName;
        }

        @NonNull
        public String getEventName() {
            return eventName;
        }

        @Override
        Map<String, Object> getEventParams() {
            Map<String, Object> params = super.getEventParams();
            // Even though eventName is added after the inherited keys, putParam("eventName", x)
            // still overrides it in toJson, because extraParams is written second.
            TrackerUtils.optParam(params, PARAM_EVENT_NAME, eventName);
            return params;
        }
    }

    public static class ComposableEvent extends MRGSTrackerEvent {

        public ComposableEvent(@NonNull String endpoint, @Nullable Map<String, Object> eventParams) {
            super(endpoint, eventParams);
        }

        public String getEndpoint() {
            return endpoint;
        }
    }
}
