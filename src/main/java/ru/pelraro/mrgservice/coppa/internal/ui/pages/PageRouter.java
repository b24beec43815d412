package ru.pelraro.mrgservice.coppa.internal.ui.pages;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mrgservice.coppa.internal.ui.CoppaOptions;

/**
 * Keeps the pages of the COPPA dialog in the order they were shown, and decodes the URLs the pages
 * navigate to: {@code mrgscoppa://birthday?date=yyyy-MM-dd}, {@code mrgscoppa://email?email=..},
 * {@code mrgscoppa://check} and {@code mrgscoppa://resend}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PageRouter {

    private static final String TAG = "MRGSCoppaPageRouter";
    private static final String SCHEME = "mrgscoppa";
    /**
     * COPPA protects children under 13.
     */
    private static final int ADULT_AGE = 13;

    @NonNull
    private final CoppaOptions options;
    @NonNull
    private final OnRouteListener listener;
    /**
     * The pages shown, the current one last.
     */
    private final List<WebPage> pages = new ArrayList<>();

    public PageRouter(@NonNull CoppaOptions options, @NonNull OnRouteListener listener) {
        this.options = options;
        this.listener = listener;
    }

    public void showBirthday() {
        show(new WebPage(options.getBirthdayFile(), null));
    }

    public void showEmail() {
        show(new WebPage(options.getEmailFile(), null));
    }

    /**
     * The check page, showing the address the email went to.
     */
    public void showCheckResult(@Nullable String email) {
        show(new WebPage(options.getCheckFile(), email));
    }

    public void showRestrict() {
        show(new WebPage(options.getRestrictFile(), null));
    }

    public boolean canGoBack() {
        // The first page is never removed, so the dialog always has a page to show.
        return pages.size() > 1;
    }

    public void goBack() {
        if (canGoBack()) {
            pages.remove(pages.size() - 1);
            // The page shown again is the stored one, with the email it first had.
            listener.onPageChanged(pages.get(pages.size() - 1));
        }
    }

    /**
     * A page shown before is gone back to, so that each page is once in the history.
     */
    private void show(@NonNull WebPage page) {
        for (int i = 0; i < pages.size(); i++) {
            // Pages match by file only, so a check page with a new email replaces the old one.
            if (pages.get(i).getFile().equals(page.getFile())) {
                // Drops the earlier copy and all pages after it. For example, [birthday, email,
                // check] followed by showEmail leaves [birthday, email].
                pages.subList(i, pages.size()).clear();
                break;
            }
        }
        pages.add(page);
        listener.onPageChanged(page);
    }

    /**
     * Hands what a page asked for to the listener; other URLs are ignored.
     */
    public void processUrl(@Nullable String url) {
        // A null url becomes "null", which has no scheme and is ignored.
        Uri uri = Uri.parse(String.valueOf(url));
        if (!SCHEME.equals(uri.getScheme())) {
            Log.d(TAG, "Ignored url: " + url);
            return;
        }
        // A null host becomes "null" and falls to the default.
        switch (String.valueOf(uri.getHost())) {
            case "birthday":
                Boolean adult = isAdult(uri.getQueryParameter("date"));
                // A date that does not parse sends nothing, so the page stays as it is.
                if (adult != null) {
                    listener.onBirthdayChanged(adult);
                }
                break;
            case "email":
                // The email is null when the URL has no email parameter.
                listener.onHandleEmail(uri.getQueryParameter("email"));
                break;
            case "check":
                listener.onCheckResult();
                break;
            case "resend":
                listener.sendEmailAgain();
                break;
            default:
                Log.d(TAG, "Unknown page action: " + url);
        }
    }

    /**
     * Whether the user born on the date (yyyy-MM-dd) is 13 or older today; null for no date.
     */
    @Nullable
    private static Boolean isAdult(@Nullable String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Strict parsing, so a day 30 in February is rejected instead of rolling over into
            // March.
            format.setLenient(false);
            // Parsed and compared in the device's time zone and current time.
            Calendar adultFrom = Calendar.getInstance();
            // A null date becomes "null", which fails to parse. Text after a valid date is ignored
            // by parse.
            adultFrom.setTime(format.parse(String.valueOf(date)));
            adultFrom.add(Calendar.YEAR, ADULT_AGE);
            // Adult from the 13th birthday on: someone born on this day 13 years ago counts as
            // adult.
            return !adultFrom.after(Calendar.getInstance());
        } catch (ParseException e) {
            Log.d(TAG, "Not a date: " + date);
            return null;
        }
    }

    public interface OnRouteListener {

        void onPageChanged(@NonNull WebPage page);

        void onBirthdayChanged(boolean adult);

        void onHandleEmail(@Nullable String email);

        void sendEmailAgain();

        void onCheckResult();
    }
}
