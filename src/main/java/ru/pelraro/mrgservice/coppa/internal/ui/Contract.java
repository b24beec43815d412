/*
 * Pairs a presenter, which also handles web page events as a WebClient.WebClientHandler, with the
 * view it drives: showing HTML pages, a loader and errors, hiding the keyboard and closing the
 * dialog.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

interface Contract {

  interface Presenter extends WebClient.WebClientHandler {

    void loadContent();

    void onBackPressed();

    void onDetach();
  }

  interface View {

    @Nullable Activity getActivity();

    @Nullable Context getContext();

    void showLoader(@NonNull String loaderText);

    void hideLoader();

    void showPage(@NonNull String pageData);

    void hideKeyboard();

    void showError(@NonNull String title, @NonNull String message);

    void closeDialog();
  }
}
