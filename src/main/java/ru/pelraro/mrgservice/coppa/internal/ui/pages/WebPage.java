/*
 * A COPPA dialog page. The asset file name identifies the page, and getContent reads the whole
 * asset as UTF-8 text and puts the HTML-escaped email where "{email}" stands.
 */
package ru.pelraro.mrgservice.coppa.internal.ui.pages;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * A page of the COPPA dialog: an HTML file of the app's assets, where "{email}" stands for the
 * address the page shows.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class WebPage {

    private static final String EMAIL_PLACEHOLDER = "{email}";

    /**
     * Asset path, which PageRouter compares to tell pages apart.
     */
    @NonNull
    private final String file;
    @Nullable
    private final String email;

    WebPage(@NonNull String file, @Nullable String email) {
        this.file = file;
        this.email = email;
    }

    @NonNull
    String getFile() {
        return file;
    }

    @NonNull
    public String getContent(@NonNull Context context) throws IOException {
        InputStream in = context.getAssets().open(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the asset, which stops the loop.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            String html = bytes.toString("UTF-8");
            // Escaping stops characters such as <, & or quotes in the address from becoming
            // markup; with no email the placeholder becomes empty text.
            return html.replace(EMAIL_PLACEHOLDER, TextUtils.htmlEncode(email != null ? email : ""));
        } finally {
            // Closes the asset stream even when reading or decoding throws.
            MRGSStreamUtils.closeSilently(in);
        }
    }
}
