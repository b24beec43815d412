package ru.pelraro.mrgservice.coppa.internal.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Passes the pages' console messages to the log.
 */
class ChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d("MRGSCoppaDialog", "page: " + message.message());
        // True marks the message handled, so the WebView does not log it again itself.
        return true;
    }
}
