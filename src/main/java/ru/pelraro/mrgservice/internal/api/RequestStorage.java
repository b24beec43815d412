/*
 * Persists a list of HttpRequest objects in one file under the writable app path and loads them
 * back. write turns each request into JSON with ApiUtils.toJson, collects them in a JSONArray and
 * stores the bytes after MRGS.encode with a key built by encryptString. read reverses this with
 * MRGS.decode and ApiUtils.fromJson. Both methods are synchronized on the instance, so only one
 * read or write runs at a time per instance.
 */
package ru.pelraro.mrgservice.internal.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSFileManager;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RequestStorage {

    // Placeholder key material, de-obfuscated by encryptString()
    public static final int[] ENCRIPT_BUFFER = {0, 0, 0, 0, 0, 0, 0, 0};

    private static final String FILE_NAME = "request_buf.buf";

    @NonNull
    public synchronized List<HttpRequest> read() {
        List<HttpRequest> requests = new ArrayList<>();
        byte[] buffer = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + FILE_NAME);
        if (buffer != null) {
            byte[] bs = MRGS.decode(buffer, encryptString(ENCRIPT_BUFFER).getBytes());
            if (bs != null) {
                try {
                    String json = new String(bs, Charset.forName("utf-8"));
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            HttpRequest request = ApiUtils.fromJson(array.getJSONObject(i));
                            requests.add(request);
                        } catch (Exception e) {
                            Log.e("MRGService", e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        }
        return requests;
    }

    public synchronized void write(@NonNull List<HttpRequest> requests) throws IOException {
        JSONArray array = new JSONArray();
        // A request that fails toJson is logged and dropped, so the stored array can hold fewer
        // entries than the list passed in.
        for (HttpRequest request : requests) {
            try {
                array.put(ApiUtils.toJson(request));
            } catch (JSONException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }
        byte[] encrypted = MRGS.encode(array.toString().getBytes(), encryptString(ENCRIPT_BUFFER).getBytes());
        MRGSFileManager.writeFile(encrypted, MRGSFileManager.getWritableAppPath() + FILE_NAME);
    }

    @NonNull
    private String encryptString(int[] numbers) {
        String key = "";
        for (int i = 0; i < numbers.length; i++) {
            key += (char) (numbers[i] ^ (i + 39));
        }
        return key;
    }
}
