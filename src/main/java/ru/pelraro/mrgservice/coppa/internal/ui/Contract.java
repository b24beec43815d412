package ru.pelraro.mrgservice.coppa.internal.ui;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * MVP contract between the COPPA dialog and its presenter; the presenter also handles WebView
 * client events.
 */
interface Contract {

  interface Presenter extends WebClient.WebClientHandler {

    void loadContent();

    void onBackPressed();

    /**
     * Called when the dialog view is destroyed; the view must not be used after this.
     */
    void onDetach();
  }

  interface View {

    @Nullable Activity getActivity();

    @Nullable Context getContext();

    void showLoader(@NonNull String id);

    void hideLoader();

    void showPage(@NonNull String pageData);

    void hideKeyboard();

    /**
     * The second argument is an asset file name in the implementation.
     */
    void showError(@NonNull String message, @NonNull String url);

    void closeDialog();
  }
}
