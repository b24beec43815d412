/*
 * Hosts a dialog fragment whose WebView shows pages supplied by a CoppaPresenter, and implements
 * the view side of Contract. show() packs the options and a ResultReceiver into the arguments and
 * adds the fragment. onCreate unpacks them and builds the presenter with storage taken from the
 * MRGSCOPPA instance, dismissing the dialog if any step fails. onViewCreated sets up the window
 * and the WebView and then asks the presenter to load content, while onDestroyView tells the
 * presenter to detach. Back presses from the dialog go to the presenter, and every view method
 * returns early once the fragment is detached.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.coppa.MRGSCOPPA;
import ru.pelraro.mrgservice.coppa.internal.CoppaIml;
import ru.pelraro.mrgservice.coppa.internal.CoppaStorage;
import ru.pelraro.mrgservice.coppa.internal.utils.AlertUtils;
import ru.pelraro.mrgservice.coppa.internal.utils.KeyboardUtils;
import ru.pelraro.mrgservice.mrgsgdpr.R;

@RestrictTo(RestrictTo.Scope.LIBRARY) public class CoppaDialog extends DialogFragment implements Contract.View {

  private static final String TAG = "MRGSCoppaDialog";

  private static final String EXTRA_OPTIONS = "coppa_options";
  private static final String EXTRA_CALLBACK = "callback";

  private WebView webView;
  private View loaderView;
  private TextView loaderTextView;

  private Contract.Presenter presenter;

  /**
   * commitAllowingStateLoss lets the dialog be added even after the activity has saved its state.
   * A null options object or receiver is stored as it is and later handed to the presenter.
   */
  public static void show(@NonNull Activity activity, @Nullable CoppaOptions options, @Nullable ResultReceiver resultReceiver) {
    Bundle args = new Bundle();
    args.putParcelable(EXTRA_OPTIONS, options);
    args.putParcelable(EXTRA_CALLBACK, resultReceiver);

    CoppaDialog dialog = new CoppaDialog();
    dialog.setArguments(args);

    FragmentManager fragmentManager = activity.getFragmentManager();
    fragmentManager.beginTransaction()
            .add(dialog, TAG)
            .commitAllowingStateLoss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "onCreate");
    // Runs before any view exists. On failure the dialog is dismissed and presenter stays null,
    // which the later null checks guard against.
    boolean isCreated = createPresenter(getArguments());
    if (!isCreated) {
      Log.d(TAG, "Couldn't extract arguments, so close the dialog");
      dismissAllowingStateLoss();
    }
  }

  /**
   * Returns false, leaving presenter null, when the arguments are missing or empty, when
   * unparcelling throws, or when the storage is null.
   */
  private boolean createPresenter(@Nullable Bundle args) {
    if (args == null || args.isEmpty()) {
      Log.d(TAG, "Arguments cannot be null or empty");
      return false;
    }

    CoppaOptions options;
    ResultReceiver callback;
    try {
      options = args.getParcelable(EXTRA_OPTIONS);
      callback = args.getParcelable(EXTRA_CALLBACK);
    } catch (Throwable e) {
      Log.d(TAG, "Extract arguments, failed: " + e);
      return false;
    }

    // Requires MRGSCOPPA.getInstance() to be a CoppaIml; this cast sits outside the try block
    // above.
    CoppaIml coppa = (CoppaIml) MRGSCOPPA.getInstance();
    CoppaStorage storage = coppa.getEmailStorage();
    if (storage == null) {
      Log.d(TAG, "Get storage, failed: cause storage is null");
      return false;
    }

    presenter = new CoppaPresenter(this, options, storage, callback);
    return true;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Overrides the dialog's back handling so the key goes through onBackPressed below to the
    // presenter, instead of cancelling the dialog directly.
    return new Dialog(getActivity(), getTheme()) {
      @Override
      public void onBackPressed() {
        CoppaDialog.this.onBackPressed();
      }
    };
  }

  @Override
  public int getTheme() {
    return R.style.CoppaDialogTheme;
  }

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_coppa, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // From KitKat the window gets a translucent status bar, and from Pie it uses short-edge cutout
    // mode, so the content can extend under the status bar and the display cutout.
    Window window = getDialog().getWindow();
    if (window != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      }
    }

    applyRootLayout(view);

    // The views are looked up only here, so the loader, page and close methods below rely on
    // onViewCreated having run first.
    webView = view.findViewById(R.id.web_view);
    loaderView = view.findViewById(R.id.loader_view);
    loaderTextView = view.findViewById(R.id.loader_text);

    applyWebViewSettings(webView);

    // presenter is null when onCreate failed to build it; in that case a dismissal has already
    // been requested.
    if (presenter != null) {
      presenter.loadContent();
    }
  }

  private void applyRootLayout(@NonNull View rootView) {

  }

  /**
   * JavaScript and DOM storage are enabled for the loaded pages. Minimum font sizes of 1 allow
   * very small text, and before KitKat the view renders in software.
   */
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  private void applyWebViewSettings(WebView webView) {
    webView.setVerticalScrollBarEnabled(true);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setWebViewClient(new WebClient(presenter));
    webView.setWebChromeClient(new ChromeClient());

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setMinimumFontSize(1);
    webView.getSettings().setMinimumLogicalFontSize(1);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      webView.getSettings().setSafeBrowsingEnabled(false);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
  }

  @Override public Context getContext() {
    // Returns the application context, not the activity. It dereferences getActivity() directly,
    // so it must only be called while the fragment is attached.
    return getActivity().getApplicationContext();
  }

  @Override public void showLoader(@NonNull String loaderText) {
    // Every view method below starts with this guard and quietly drops the call when it applies.
    if (isDetached()) {
      return;
    }
    loaderTextView.setText(loaderText);
    loaderView.setVisibility(View.VISIBLE);
  }

  @Override public void hideLoader() {
    if (isDetached()) {
      return;
    }
    loaderView.setVisibility(View.INVISIBLE);
  }

  @Override public void showPage(@NonNull String pageData) {
    if (isDetached()) {
      return;
    }
    // Loads the HTML string as UTF-8 text/html, with no base URL and no history URL.
    webView.loadDataWithBaseURL(null, pageData, "text/html", "utf-8", null);
  }

  @Override public void hideKeyboard() {
    if (isDetached()) {
      return;
    }
    KeyboardUtils.hideKeyboard(getDialog());
  }

  @Override public void showError(@NonNull String title, @NonNull String message) {
    if (isDetached()) {
      return;
    }

    // The alert needs an activity, so the call is skipped when none is attached.
    final Activity activity = getActivity();
    if (activity == null) {
      return;
    }

    AlertUtils.showAlert(activity, title, message);
  }

  @Override public void closeDialog() {
    if (isDetached()) {
      return;
    }
    // Stops any pending page load before dismissing, and allows state loss so closing still works
    // after the state has been saved.
    webView.stopLoading();
    dismissAllowingStateLoss();
  }

  /**
   * Forwards the back key to the presenter; with no presenter the key is ignored and the dialog
   * stays open.
   */
  private void onBackPressed() {
    if (isDetached()) {
      return;
    }
    if (presenter != null) {
      presenter.onBackPressed();
    }
  }

  @Override
  public void onDestroyView() {
    // Runs before super, so the presenter is told while the WebView and the other views still
    // exist.
    if (presenter != null) {
      presenter.onDetach();
    }
    super.onDestroyView();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    // Intentionally do not call super
  }
}
