/*
 * Contract for three server operations: fetching the config, sending metric events, and sending
 * tracker events of a given type; none returns a result.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;

import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/**
 * Describes the REST API to communicate with the MRGService Server.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface MRGServiceApi {

    void config();

    void metrics(@NonNull List<MetricEvent> events);

    void events(@NonNull String type, @NonNull List<MRGSTrackerEvent> events);

}
