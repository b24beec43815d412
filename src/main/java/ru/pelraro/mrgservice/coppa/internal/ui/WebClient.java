/*
 * Routes WebView navigation and load errors to a handler instead of letting the WebView act on
 * them. Url loads are cancelled and delivered later on the handler's thread, the main looper by
 * default, while errors are wrapped and passed straight through.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.io.IOException;

class WebClient extends WebViewClient {

    private final Handler handler;

    private final WebClientHandler webClientHandler;

    WebClient(@NonNull WebClientHandler webClientHandler) {
        this(webClientHandler, new Handler(Looper.getMainLooper()));
    }

    /**
     * Lets tests supply their own handler to control the delayed delivery.
     */
    @VisibleForTesting
    WebClient(@NonNull WebClientHandler webClientHandler, @NonNull Handler handler) {
        this.webClientHandler = webClientHandler;
        this.handler = handler;
    }

    /**
     * Cancelling every load leaves all navigation to the handler.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // The url is passed to the handler after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                webClientHandler.onShouldOverrideUrlLoading(url);
            }
        }, 128);
        // Returns true if application is going to handle url loading.
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Description and code form the message, e.g. "timeout" with -8 becomes "timeout (-8)"; it
        // is reported at once, not through the handler.
        IOException exception = new IOException(description + " (" + errorCode + ")");
        webClientHandler.onReceivedError(exception);
    }

    public interface WebClientHandler {

        void onShouldOverrideUrlLoading(String url);

        void onReceivedError(@NonNull IOException exception);
    }
}
