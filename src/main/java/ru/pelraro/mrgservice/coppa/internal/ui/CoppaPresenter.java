/*
 * Drives the consent dialog. It asks for a birthday, then either finishes for an adult, shows a
 * restrict page, or collects a parent's email, sends it, and later asks the server whether any
 * sent email was approved. The page router picks pages and reports them back through
 * onPageChanged, which renders them in the view, while the view forwards user actions here. Sent
 * emails and their tokens are kept in storage across runs, so loadContent resumes at the check
 * page when one exists. Every outcome goes to the result receiver, and onDetach clears the view so
 * late async callbacks skip UI work.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAException;
import ru.pelraro.mrgservice.coppa.MRGSCOPPAShowResult;
import ru.pelraro.mrgservice.coppa.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.data.MRGSEmailToken;
import ru.pelraro.mrgservice.coppa.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.coppa.internal.CoppaStorage;
import ru.pelraro.mrgservice.coppa.internal.Email;
import ru.pelraro.mrgservice.coppa.internal.ResultHandler;
import ru.pelraro.mrgservice.coppa.internal.ui.pages.PageRouter;
import ru.pelraro.mrgservice.coppa.internal.ui.pages.WebPage;
import ru.pelraro.mrgservice.utils.MRGSCollections;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Function;

class CoppaPresenter implements Contract.Presenter, PageRouter.OnRouteListener {

    private static final String TAG = "MRGSCoppaPresenter";

    private static final String EMAIL_REGEX = "^\\S+@\\S+\\.\\S+";

    /**
     * Five minutes expressed in seconds (300), matching the seconds used by the cooldown
     * arithmetic in sendEmailAgain.
     */
    private static final long RESEND_EMAIL_COOLDOWN = TimeUnit.MINUTES.toSeconds(5);

    // Posts dialog closing to the main thread
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Time of the last successful send in this presenter; starting at zero means the first resend
     * is not held back by the cooldown.
     */
    private long lastSentEmailTimestamp = 0;

    /**
     * The email that the check and resend actions work on. It is set from storage on load,
     * replaced after each successful send, and cleared when every stored email has expired.
     */
    @Nullable
    private Email currentActiveEmail = null;

    @Nullable
    private final ResultReceiver resultReceiver;

    /**
     * Nulled by onDetach; callbacks check it before touching the UI.
     */
    @Nullable
    private Contract.View view;

    @NonNull
    private final CoppaOptions coppaOptions;

    @NonNull
    private final CoppaStorage storage;

    @NonNull
    private final PageRouter pageRouter;


    CoppaPresenter(
            @NonNull Contract.View view,
            @NonNull CoppaOptions coppaOptions,
            @NonNull CoppaStorage storage,
            @Nullable ResultReceiver resultReceiver) {

        this.view = view;
        this.coppaOptions = coppaOptions;
        this.storage = storage;
        this.resultReceiver = resultReceiver;
        // The router is given this presenter as its listener, so its page changes come back
        // through onPageChanged.
        this.pageRouter = new PageRouter(coppaOptions, this);
    }

    @Override
    public void loadContent() {
        // With no view attached, nothing is loaded.
        if (view != null) {
            view.showLoader("Loading...");

            // A stored email means one was already sent, so the flow resumes at the result check
            // for it; with none it starts from the birthday page.
            currentActiveEmail = findLastUsedEmail();

            if (currentActiveEmail != null) {
                pageRouter.showCheckResult(currentActiveEmail.getEmail());
            } else {
                pageRouter.showBirthday();
            }
        }
    }

    @Nullable
    private Email findLastUsedEmail() {
        Email latestEmail = null;

        for (Email email : storage.readEmails()) {
            if (latestEmail == null || email.getTimestamp() > latestEmail.getTimestamp()) {
                latestEmail = email;
            }
        }

        return latestEmail;
    }

    @Override
    public void onBackPressed() {
        // Back first walks the router's history; only at the first page does it end the flow as
        // closed by the user.
        if (pageRouter.canGoBack()) {
            pageRouter.goBack();
        } else {
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.userClosed());
            closeDialog();
        }
    }

    /**
     * Posting to the main looper lets error paths on any thread close the dialog, and the view is
     * checked again when the task runs, so a detach in between skips the close.
     */
    private void closeDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.closeDialog();
                }
            }
        });
    }

    @Override
    public void onShouldOverrideUrlLoading(String url) {
        // WebClient blocks the load and forwards the url here, so links in the page become routing
        // decisions.
        pageRouter.processUrl(url);
    }

    @Override
    public void onReceivedError(@NonNull IOException e) {
        Log.e(TAG, "WebView has exception, so we close dialog", e);
        // Any load error ends the flow with an unknown error rather than leaving a broken page on
        // screen.
        ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
        closeDialog();
    }

    @Override
    public void onPageChanged(@NonNull WebPage webPage) {
        if (view == null) {
            return;
        }

        Context context = view.getContext();
        if (context == null) {
            return;
        }

        // Any failure while building or showing the page, not only IO, reports an unknown error
        // and closes the dialog.
        try {
            view.hideLoader();

            String content = webPage.getContent(context);
            view.showPage(content);
        } catch (Throwable t) {
            Log.e(TAG, "Could not get a content page", t);
            // We will close dialog
            ResultHandler.sendError(resultReceiver, MRGSCOPPAException.unknownError());
            closeDialog();
        }
    }

    @Override
    public void onBirthdayChanged(boolean adult) {
        if (view == null) {
            return;
        }

        // Restriction takes priority for minors; adults always finish at once, and minors without
        // restriction go on to the parent email page.
        if (coppaOptions.isRestrictEnabled() && !adult) {
            pageRouter.showRestrict();
        } else if (adult) {
            openGdpr();
        } else {
            pageRouter.showEmail();
        }
    }

    /**
     * Clears any pending parent emails so a later launch does not resume at the check page,
     * records the adult choice, reports USER_OVERAGED and closes the view directly.
     */
    private void openGdpr() {
        if (view != null) {
            storage.clearEmails();
            storage.trackAcceptedAdultUser();

            ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.USER_OVERAGED);
            view.closeDialog();
        }
    }

    @Override
    public void onHandleEmail(@Nullable String email) {
        if (view == null) {
            return;
        }

        // Null or empty input is ignored silently, leaving the keyboard open.
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }
        view.hideKeyboard();

        // Trimming first lets input with surrounding spaces pass the whole-string match.
        email = email.trim();
        Pattern emailPattern = Pattern.compile(EMAIL_REGEX);
        if (!emailPattern.matcher(email).matches()) {
            showInvalidEmailAlert();
            return;
        }

        view.showLoader("Sending...");
        sendEmail(email, new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                // Starts the resend cooldown from this first send.
                lastSentEmailTimestamp = MRGS.timeUnix();

                if (view != null) {
                    view.hideLoader();
                    pageRouter.showCheckResult(result.getEmail());
                }
            }

            @Override
            public void onFailure(@NonNull MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailSendErrorAlert();
                }
            }
        });
    }

    @Override
    public void sendEmailAgain() {
        if (view == null || currentActiveEmail == null) {
            return;
        }

        // Seconds still left in the cooldown; e.g. sent at 1000 and now 1100 gives 1000 + 300 -
        // 1100 = 200, so the alert is shown and nothing is sent. Zero or less means the five
        // minutes are over.
        long diff = lastSentEmailTimestamp + RESEND_EMAIL_COOLDOWN - MRGS.timeUnix();
        if (diff > 0) {
            showResendCoolDownEmailExceededAlert(diff);
        } else {
            view.showLoader("Sending...");

            // Resends to the same address; on success the stored list gains another record with
            // the new token, and the page stays as it is.
            sendEmail(currentActiveEmail.getEmail(), new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
                @Override
                public void onSuccess(MRGSSendEmailResult ignored) {
                    lastSentEmailTimestamp = MRGS.timeUnix();

                    if (view != null) {
                        view.hideLoader();
                    }
                }

                @Override
                public void onFailure(@NonNull MRGSError error) {
                    if (view != null) {
                        view.hideLoader();
                        showEmailSendErrorAlert();
                    }
                }
            });
        }
    }

    /**
     * Wraps the service call so each successful send is stored before the caller's callback runs:
     * the new email and token become current and are appended to the stored list, which keeps
     * tokens from earlier sends for the check.
     */
    private void sendEmail(
            @NonNull String email,
            @NonNull final MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult> callback) {

        MRGSCOPPA.getInstance().sendEmail(email, new MRGSCOPPA.OnResponseCallback<MRGSSendEmailResult>() {
            @Override
            public void onSuccess(MRGSSendEmailResult result) {
                currentActiveEmail = Email.create(result.getEmail(), result.getToken());

                List<Email> emails = storage.readEmails();
                emails.add(currentActiveEmail);
                storage.writeEmails(emails);
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(@NonNull MRGSError error) {
                callback.onFailure(error);
            }
        });
    }

    @Override
    public void onCheckResult() {
        if (view == null) {
            return;
        }

        view.showLoader("Checking...");

        // Tokens from every stored email are checked together, so approval of any earlier send
        // counts.
        List<String> tokens = MRGSCollections.map(storage.readEmails(), new Function<Email, String>() {
            @Override
            public String apply(Email email) {
                return email.getToken();
            }
        });

        MRGSCOPPA.getInstance().checkEmails(tokens, new MRGSCOPPA.OnResponseCallback<MRGSCheckEmailResult>() {
            @Override
            public void onSuccess(MRGSCheckEmailResult result) {
                if (view == null) {
                    return;
                }

                Context context = view.getContext();
                if (context == null) {
                    return;
                }

                List<MRGSEmailToken> tokens = result.getTokens();
                // One approved token is enough to accept consent and close; otherwise expired
                // tokens are pruned, and the user stays on the check page while any remain.
                if (hasProceedEmail(tokens)) {
                    acceptAgreement(context);
                    view.closeDialog();
                } else {
                    List<Email> activeEmails = updateStoredEmails(tokens);
                    // With nothing left to check, the flow goes back to the email page and
                    // explains why.
                    if (activeEmails.isEmpty()) {
                        currentActiveEmail = null;
                        pageRouter.showEmail();
                        showAllEmailsExpiredAlert();
                    }

                    view.hideLoader();
                }
            }

            @Override
            public void onFailure(@NonNull final MRGSError error) {
                if (view != null) {
                    view.hideLoader();
                    showEmailCheckErrorAlert();
                }
            }
        });
    }

    /**
     * True as soon as any token reports isProceeded; an empty list gives false.
     */
    private boolean hasProceedEmail(@NonNull List<MRGSEmailToken> tokens) {
        for (MRGSEmailToken token : tokens) {
            if (token.isProceeded()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clears stored emails so the flow does not resume on a later launch, records acceptance,
     * passes consent to the GDPR component with the app id from the options, then reports
     * AGREEMENT_ACCEPTED.
     */
    private void acceptAgreement(@NonNull Context context) {
        storage.clearEmails();
        storage.trackAcceptedEmail();

        MRGSGDPR.MRGSGDPRFactory.getMRGSGDPR().setUserHasAcceptedAgreement(
                context,
                false,
                true,
                coppaOptions.getAppId()
        );

        ResultHandler.sendResult(resultReceiver, MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED);
    }

    @NonNull
    private List<Email> updateStoredEmails(@NonNull List<MRGSEmailToken> tokens) {
        List<Email> emailsToDelete = new ArrayList<>();

        List<Email> storedEmails = storage.readEmails();

        for (MRGSEmailToken token : tokens) {
            if (!token.isValid()) {
                for (Email email : storedEmails) {
                    if (email.getToken().equals(token.getToken())) {
                        emailsToDelete.add(email);
                        break;
                    }
                }
            }
        }

        storedEmails.removeAll(emailsToDelete);

        storage.writeEmails(storedEmails);

        return storedEmails;
    }

    @Override
    public void onDetach() {
        // Lets pending async callbacks finish without touching a released view.
        this.view = null;
    }

    private void showInvalidEmailAlert() {
        if (view != null) {
            view.showError("Error", "Invalid email format.");
        }
    }

    private void showEmailSendErrorAlert() {
        if (view != null) {
            view.showError("Error", "Failed to send email. Try again later.");
        }
    }

    private void showEmailCheckErrorAlert() {
        if (view != null) {
            view.showError("Error", "Failed to check parent/guardian consent. Try again later.");
        }
    }

    private void showAllEmailsExpiredAlert() {
        if (view != null) {
            view.showError(
                    "Timeout", "The approval timeout has expired, you need to re-enter email."
            );
        }
    }

    private void showResendCoolDownEmailExceededAlert(long seconds) {
        // Whole minutes of the remaining seconds: 200 gives 3 ("3 minutes"), 90 gives 1, and 45
        // gives 0 ("less than a minute").
        long minutes = (seconds / 60) % 60;

        String msg;
        if (minutes > 1) {
            msg = "Request limit exceeded. The next request can be made in ";
            msg += minutes + " minutes";
        } else if (minutes == 1) {
            msg = "Request limit exceeded. The next request can be made in ";
            msg += " 1 minute";
        } else {
            msg = "Request limit exceeded. The next request can be made in ";
            msg += " less than a minute";
        }

        if (view != null) {
            view.showError("Error", msg);
        }
    }
}
