/*
 * Builds the server requests for config, metrics and tracker events and hands them to
 * TransferManager rather than sending them. URLs come from the MRGSHost for the stored app id.
 * Event lists are serialized one by one into a JSON array that becomes the POST body.
 */
package ru.pelraro.mrgservice.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.metrics.MetricEvent;
import ru.pelraro.mrgservice.tracker.MRGSTrackerEvent;

/**
 * Implementation mrgservice rest api.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class MRGServiceApiImpl implements MRGServiceApi {

    final String appId;
    final MRGSHost host;

    public MRGServiceApiImpl(@NonNull String appId, @NonNull MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config() {
        // Posts the empty default body with the form media type, via addRequestToBuffer and
        // without the persistent flag.
        TransferManager.addRequestToBuffer(new HttpRequest.Builder()
                .url(host.getConfig(appId))
                .post().build());
    }

    @Override
    public void metrics(@NonNull List<MetricEvent> events) {
        JSONArray array = new JSONArray();
        // An event whose toJson fails is logged and left out; if none serialize, nothing is
        // queued.
        for (MetricEvent event : events) {
            try {
                array.put(event.toJson());
            } catch (JSONException jsonException) {
                MRGSLog.error("MRGServiceApi#metrics, exception: " + jsonException);
            }
        }
        if (array.length() > 0) {
            // The media type is set on both body and request, so this POST is sent as
            // application/json.
            TransferManager.addRequestFirst(new HttpRequest.Builder()
                    .url(host.getMetrics(appId))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, array.toString()))
                    .mediaType(MediaType.APPLICATION_JSON)
                    .persistent(true).build());
        } else {
            MRGSLog.error("MRGServiceApi#metrics, wasn't sent, because events size is 0: ");
        }
    }

    @Override
    public void events(@NonNull String type, @NonNull List<MRGSTrackerEvent> events) {
        JSONArray array = new JSONArray();
        for (MRGSTrackerEvent event : events) {
            try {
                array.put(event.toJson());
            } catch (JSONException jsonException) {
                MRGSLog.error("MRGServiceApi#cusomLogs, exception: " + jsonException);
            }
        }
        if (array.length() > 0) {
            // Unlike metrics, the JSON array is sent as application/x-www-form-urlencoded, the
            // form type on both body and request.
            TransferManager.addRequestFirst(new HttpRequest.Builder()
                    .url(host.makeEndpoint(appId, type))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, array.toString()))
                    .persistent(true).build());
        } else {
            MRGSLog.error("MRGServiceApi#customLogs, wasn't sent, because events size is 0: ");
        }
    }

}
