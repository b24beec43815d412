package ru.pelraro.mrgservice.coppa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.TestGame;
import ru.pelraro.mrgservice.config.MRGSConfig;
import ru.pelraro.mrgservice.config.MRGSRemoteConfig;
import ru.pelraro.mrgservice.coppa.data.MRGSCheckEmailResult;
import ru.pelraro.mrgservice.coppa.data.MRGSEmailToken;
import ru.pelraro.mrgservice.coppa.data.MRGSSendEmailResult;
import ru.pelraro.mrgservice.internal.AgreementCenter;
import ru.pelraro.mrgservice.mrgsgdpr.R;
import standin.CoppaService;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CoppaTest {

    private static final String PARENT = "mum+games@home.example";

    private StandInServer server;
    private CoppaService coppaService;
    private Activity activity;
    private MRGSCOPPA coppa;
    /**
     * onResult writes both references on each call, so tests clear the one they wait on before
     * waiting again.
     */
    private final AtomicReference<MRGSCOPPAShowResult> result = new AtomicReference<>();
    private final AtomicReference<MRGSError> error = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        server = TestGame.server();
        coppaService = CoppaService.install(server);
        // The US location is in scope for the flow;
        // outsideTheUkAndUsOrWhereUnknownTheFlowIsSkipped moves it out.
        coppaService.locate("127.0.0.1", "US", "NY");
        activity = TestGame.start(TestGame.application(server), new Bundle());
        // The COPPA singleton keeps the server and storage of its first use: a new one, as in a new process.
        ReflectionHelpers.setStaticField(MRGSCOPPA.class, "instance", null);
        coppa = MRGSCOPPA.getInstance();
        coppa.setUp(TestGame.APP_ID, TestGame.APP_SECRET);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aMinorGetsThroughWithAParentsConsent() throws Exception {
        WebView page = showFlow();
        assertTrue(html(page).contains("mrgscoppa://birthday"));

        // A birth date of January 1, eight years before the current year, makes the user 8 and so
        // a minor, which leads to the email page.
        open(page, "mrgscoppa://birthday?date=" + yearsAgo(8) + "-01-01");
        assertTrue(html(page).contains("mrgscoppa://email"));
        open(page, "mrgscoppa://email?email=" + Uri.encode(PARENT));
        // The page offering a resend is shown once the email is sent, and it names the address.
        TestGame.await(() -> html(page).contains("mrgscoppa://resend"));
        assertTrue(html(page).contains(PARENT));
        open(page, "mrgscoppa://check");
        // The first check comes before approval, so the flow stays open.
        TestGame.await(() -> server.requests("/api/100/coppa/email/check/").size() == 1);

        // Opens the approval link as the parent would; a 200 means it was accepted.
        HttpURLConnection link = (HttpURLConnection) new URL(coppaService.approvalLink(PARENT)).openConnection();
        assertEquals(200, link.getResponseCode());
        // The second check now finds the approval and ends the flow.
        open(page, "mrgscoppa://check");

        assertEquals(MRGSCOPPAShowResult.Reason.AGREEMENT_ACCEPTED, TestGame.await(result::get).getResultReason());
        assertTrue(AgreementCenter.getInstance().isAgreementAcceptedAtLeastOnce());
        result.set(null);
        coppa.showCoppaFlowIfNeed(activity, this::onResult);
        // A second show finds the agreement already accepted and ends without the dialog.
        assertEquals(MRGSCOPPAShowResult.Reason.NO_AGREEMENT_UPDATES, TestGame.await(result::get).getResultReason());

        // A new agreement version brings the flow back.
        server.setConfig(TestGame.APP_ID, new JSONObject().put("gdprVersion", MRGSConfig.DEFAULT_GDPR_VERSION + 1));
        MRGSRemoteConfig.getInstance().updateConfig();
        // The config update is asynchronous, so this waits until the new version is stored.
        TestGame.await(() -> AgreementCenter.getInstance().getAgreementVersion() > MRGSConfig.DEFAULT_GDPR_VERSION);
        AtomicReference<Boolean> show = new AtomicReference<>();
        coppa.shouldShowCoppa(activity, show::set);
        assertTrue(TestGame.await(show::get));
    }

    @Test
    public void anAdultIsLetThroughAndNotAskedAgain() throws Exception {
        WebView page = showFlow();

        // Even if June 15 has not yet come this year, the user is at least 29, so an adult.
        open(page, "mrgscoppa://birthday?date=" + yearsAgo(30) + "-06-15");

        assertEquals(MRGSCOPPAShowResult.Reason.USER_OVERAGED, TestGame.await(result::get).getResultReason());
        // Waits for the dialog to close before showing the flow again.
        TestGame.await(() -> activity.getFragmentManager().findFragmentByTag("MRGSCoppaDialog") == null);
        result.set(null);
        coppa.showCoppaFlowIfNeed(activity, this::onResult);
        // The second show gives the same reason without asking for a birth date again.
        assertEquals(MRGSCOPPAShowResult.Reason.USER_OVERAGED, TestGame.await(result::get).getResultReason());
    }

    @Test
    public void outsideTheUkAndUsOrWhereUnknownTheFlowIsSkipped() throws Exception {
        coppaService.locate("127.0.0.1", "DE", "BE");
        coppa.showCoppaFlowIfNeed(activity, this::onResult);
        assertEquals(MRGSCOPPAShowResult.Reason.OUTSIDE_SCOPE_COPPA, TestGame.await(result::get).getResultReason());

        // With no country known, isUnderUk reports false.
        coppaService.locate("127.0.0.1", null, null);
        AtomicReference<Boolean> underUk = new AtomicReference<>();
        coppa.isUnderUk(underUk::set);
        // Waits for non-null instead of on the reference itself, since await keeps polling while
        // the result is false.
        TestGame.await(() -> underUk.get() != null);
        assertFalse(underUk.get());
    }

    @Test
    public void sentEmailsAreCheckedByTheirTokens() throws Exception {
        AtomicReference<MRGSSendEmailResult> sent = new AtomicReference<>();
        coppa.sendEmail(PARENT, callback(sent));
        String token = TestGame.await(sent::get).getToken();
        assertEquals(PARENT, sent.get().getEmail());

        // A known token is valid but not yet proceeded, and an unknown one is invalid.
        List<MRGSEmailToken> states = check(Arrays.asList(token, "unknown"));
        assertTrue(states.get(0).isValid());
        assertFalse(states.get(0).isProceeded());
        assertFalse(states.get(1).isValid());

        new URL(coppaService.approvalLink(PARENT)).openStream().close();
        // After the approval link is opened, the same token reads as proceeded.
        assertTrue(check(Collections.singletonList(token)).get(0).isProceeded());
    }

    @Test
    public void theFlowEndsWithAnErrorWithoutActivityOrCredentials() throws Exception {
        // A null activity ends the flow with an error instead of a dialog.
        coppa.showCoppaFlowIfNeed(null, this::onResult);
        assertEquals(MRGSCOPPAException.ERROR_CODE_ACTIVITY_NOT_FOUND, TestGame.await(error::get).getErrorCode());

        error.set(null);
        // An empty secret gives the error code named for a missing app id, and no dialog is shown.
        coppa.setUp(TestGame.APP_ID, "");
        coppa.showCoppaFlowIfNeed(activity, this::onResult);
        assertEquals(MRGSCOPPAException.ERROR_CODE_APP_ID_NOT_SET, TestGame.await(error::get).getErrorCode());
        assertNull(activity.getFragmentManager().findFragmentByTag("MRGSCoppaDialog"));
    }

    @Test
    public void theDialogRefusesABadEmailAndAQuickResendAndReportsItsClosing() throws Exception {
        WebView page = showFlow();
        open(page, "mrgscoppa://birthday?date=" + yearsAgo(10) + "-01-01");

        open(page, "mrgscoppa://email?email=not-an-email");
        assertEquals("Invalid email format.", alert());
        // The bad address is refused on the device, so no create request reaches the server.
        assertTrue(server.requests("/api/100/coppa/email/create/").isEmpty());

        open(page, "mrgscoppa://email?email=" + Uri.encode(PARENT));
        TestGame.await(() -> html(page).contains("mrgscoppa://resend"));
        assertTrue(html(page).contains(PARENT));
        open(page, "mrgscoppa://resend");
        // A resend right after the first send is refused, and the create request count stays at
        // one.
        assertTrue(alert().startsWith("Request limit exceeded."));
        assertEquals(1, server.requests("/api/100/coppa/email/create/").size());

        // Back goes through the pages shown, and closes the dialog on the first one.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSCoppaDialog");
        dialog.getDialog().onBackPressed();
        assertTrue(html(page).contains("mrgscoppa://email"));
        // From the resend page, the first back shows the email page, the second the birthday page,
        // and the third closes the dialog.
        dialog.getDialog().onBackPressed();
        dialog.getDialog().onBackPressed();
        assertEquals(MRGSCOPPAException.ERROR_CODE_USER_CLOSED, TestGame.await(error::get).getErrorCode());
        // Closing is reported only as an error; no result is given.
        assertNull(result.get());
    }

    /**
     * Shows the flow as a game does, and gives the dialog's page once it is up.
     */
    private WebView showFlow() throws Exception {
        coppa.showCoppaFlowIfNeed(activity, this::onResult);
        return TestGame.await(() -> {
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSCoppaDialog");
            // Null until both the fragment and its view exist, so await keeps polling.
            return dialog != null && dialog.getView() != null ? (WebView) dialog.getView().findViewById(R.id.web_view) : null;
        });
    }

    private void onResult(MRGSCOPPAShowResult showResult, MRGSError showError) {
        result.set(showResult);
        error.set(showError);
    }

    /**
     * What the page does when the user submits or taps: it navigates to the URL, which the
     * dialog's client hands on.
     */
    private static void open(WebView page, String url) {
        // The client must take the URL itself; idling 128 ms then runs the work it posted,
        // including work delayed up to that.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(128));
    }

    private static String html(WebView page) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(page).getLastLoadDataWithBaseURL();
        // An empty string when nothing has loaded, so contains checks return false instead of
        // throwing.
        return data != null ? data.data : "";
    }

    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static int yearsAgo(int years) {
        // Only the year is used; the day and month are appended by the caller.
        return Calendar.getInstance().get(Calendar.YEAR) - years;
    }

    private List<MRGSEmailToken> check(List<String> tokens) throws Exception {
        AtomicReference<MRGSCheckEmailResult> checked = new AtomicReference<>();
        coppa.checkEmails(tokens, callback(checked));
        return TestGame.await(checked::get).getTokens();
    }

    /**
     * Success stores the value; any failure throws an AssertionError with the error's text and
     * leaves the reference null.
     */
    private static <T> MRGSCOPPA.OnResponseCallback<T> callback(final AtomicReference<T> data) {
        return new MRGSCOPPA.OnResponseCallback<T>() {
            @Override
            public void onSuccess(T value) {
                data.set(value);
            }

            @Override
            public void onFailure(MRGSError failure) {
                throw new AssertionError(failure.toString());
            }
        };
    }
}
