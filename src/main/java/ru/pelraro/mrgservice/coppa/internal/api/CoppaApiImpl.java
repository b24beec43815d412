/*
 * Sends email-registration and token-check requests to the host's endpoints over an authenticated
 * RestClient, then passes the parsed "response" value to a Callback. The client is created lazily
 * on the first request from the app id and secret suppliers, and both methods reuse it. Each call
 * runs synchronously on the caller's thread: it builds the URL and body, executes the request,
 * checks the HTTP status, requires a non-empty body with a "response" key, and then calls
 * onSuccess. Any failure along the way, including a missing app id or secret, is caught and
 * reported through onFailure wrapped in a plain Exception.
 */
package ru.pelraro.mrgservice.coppa.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSHost;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MediaType;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.api.RetryRequestInterceptor;
import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;
import ru.pelraro.mrgservice.internal.auth.AuthHeaderProvider;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Provider;

@RestrictTo(RestrictTo.Scope.LIBRARY) public class CoppaApiImpl implements CoppaApi {

  private static final String J_RESPONSE = "response";

  private static final String PARAM_EMAIL = "email";
  private static final String PARAM_TOKEN = "token";

  private final Provider<String> appIdProvider;
  private final Provider<String> appSecretProvider;

  private final MRGSHost host;

  /**
   * Built once, on demand, by getRestClient. It is volatile so the double-checked lock publishes a
   * fully built client to other threads.
   */
  private volatile RestClient restClient;

  public CoppaApiImpl(@NonNull Provider<String> appIdProvider, @NonNull Provider<String> appSecretProvider) {
    this.appIdProvider = appIdProvider;
    this.appSecretProvider = appSecretProvider;
    this.host = MRGService.getMRGSHost();
  }

  /**
   * Returns the cached client, creating it under the instance lock when it is absent. The second
   * read inside the lock stops two threads that both saw null from each building one. If creation
   * throws, nothing is cached and the next call tries again.
   */
  private RestClient getRestClient() throws IllegalArgumentException {
    RestClient localClient = restClient;
    if (localClient == null) {
      synchronized (this) {
        localClient = restClient;
        if (localClient == null) {
          localClient = createRestClient();
          restClient = localClient;
        }
      }
    }
    return localClient;
  }

  /**
   * Throws IllegalArgumentException when isEmpty reports the app id or the secret empty, so no
   * request can start before both are available.
   */
  private RestClient createRestClient() throws IllegalArgumentException {
    String appId = appIdProvider.get();
    if (MRGSStringUtils.isEmpty(appId)) {
      throw new IllegalArgumentException("App id cannot be null or empty");
    }

    String appSecret = appSecretProvider.get();
    if (MRGSStringUtils.isEmpty(appSecret)) {
      throw new IllegalArgumentException("App secret cannot be null or empty");
    }

    AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);

    // Interceptors are added in this order: retry first, then the auth header from an
    // AuthCenterImpl built from the same id, secret and host.
    return new RestClient.Builder()
            .addInterceptor(new RetryRequestInterceptor())
            .addInterceptor(new AuthHeaderProvider(authCenter))
            .build();
  }

  @Override
  public void createEmail(@NonNull String email, @NonNull Callback<JSONObject> callback) {
    try {
      RestClient restClient = getRestClient();
      // The URL takes the app id read again from the supplier, not the value captured when the
      // client was built.
      String url = host.createEmail(appIdProvider.get());
      HttpRequest.Body requestBody = HttpRequest.Body.create(MediaType.APPLICATION_FORM, PARAM_EMAIL + "=" + URLEncoder.encode(email, "UTF-8"));
      HttpRequest request = new HttpRequest.Builder().url(url).post(requestBody).build();
      HttpResponse httpResponse = restClient.newCall(request).execute();
      // A non-success status becomes an exception carrying the code and message, so it reaches
      // onFailure like any other error.
      if (!httpResponse.isSuccessful()) {
        int code = httpResponse.code();
        String message = httpResponse.message();
        throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
      }
      String body = httpResponse.body();
      if (MRGSStringUtils.isEmpty(body)) {
        throw new IllegalArgumentException("Http body is empty");
      }
      JSONObject jsonObject = new JSONObject(body);
      // A body without a "response" key counts as a failure, and getJSONObject below still throws
      // if that key holds something other than an object.
      if (!jsonObject.has(J_RESPONSE)) {
        throw new IllegalArgumentException("Response is null");
      }
      JSONObject response = jsonObject.getJSONObject(J_RESPONSE);
      callback.onSuccess(response);
    } catch (Throwable e) {
      callback.onFailure(new Exception(e.getMessage(), e));
    }
  }

  /**
   * Sends the tokens as the JSON text {"token":[...]}; for example, tokens a and b give
   * {"token":["a","b"]}, and an empty list gives {"token":[]}. The reply's "response" must hold an
   * array.
   */
  @Override
  public void checkEmail(@NonNull List<String> tokens, @NonNull Callback<JSONArray> callback) {
    try {
      JSONObject params = new JSONObject();
      JSONArray tokensArray = new JSONArray();
      for (String token : tokens) {
        tokensArray.put(token);
      }
      params.putOpt(PARAM_TOKEN, tokensArray);
      RestClient restClient = getRestClient();
      String url = host.checkEmail(appIdProvider.get());
      HttpRequest.Body requestBody = HttpRequest.Body.create(MediaType.APPLICATION_FORM, params.toString());
      HttpRequest request = new HttpRequest.Builder().url(url).post(requestBody).build();
      HttpResponse httpResponse = restClient.newCall(request).execute();
      if (!httpResponse.isSuccessful()) {
        int code = httpResponse.code();
        String message = httpResponse.message();
        throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
      }
      String body = httpResponse.body();
      if (MRGSStringUtils.isEmpty(body)) {
        throw new IllegalArgumentException("Http body is empty");
      }
      JSONObject jsonObject = new JSONObject(body);
      if (!jsonObject.has(J_RESPONSE)) {
        throw new IllegalArgumentException("Response is null");
      }
      JSONArray response = jsonObject.getJSONArray(J_RESPONSE);
      callback.onSuccess(response);
    } catch (Throwable e) {
      callback.onFailure(new Exception(e.getMessage(), e));
    }
  }
}
