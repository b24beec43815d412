/*
 * Holds an app id, four HTML file paths and a restrict flag for the dialog; it is built through
 * Builder and passed in the dialog's arguments as a Parcelable. Builder.build fills any empty path
 * with its default under coppa/, while appId is kept as given. The parcel constructor reads the
 * fields in the same order that writeToParcel writes them, with the flag stored as an int.
 */
package ru.pelraro.mrgservice.coppa.internal.ui;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY) public class CoppaOptions implements Parcelable {

  public static final String DEFAULT_BIRTHDAY_FILE = "coppa/mrgscoppa_birthday.html";
  public static final String DEFAULT_CHECK_FILE = "coppa/mrgscoppa_check.html";
  public static final String DEFAULT_EMAIL_FILE = "coppa/mrgscoppa_email.html";
  public static final String DEFAULT_RESTRICT_FILE = "coppa/mrgscoppa_restrict.html";

  private final String appId;
  private final String birthdayFile;
  private final String checkFile;
  private final String emailFile;
  private final String restrictFile;
  private final boolean isRestrictEnabled;

  private CoppaOptions(@NonNull Builder builder) {
    this.appId = builder.appId;
    this.birthdayFile = builder.birthdayFile;
    this.checkFile = builder.checkFile;
    this.emailFile = builder.emailFile;
    this.restrictFile = builder.restrictFile;
    this.isRestrictEnabled = builder.isRestrictEnabled;
  }

  /**
   * The read order must match writeToParcel exactly; reordering either side would swap fields on
   * the receiving end.
   */
  protected CoppaOptions(Parcel in) {
    this.appId = in.readString();
    this.birthdayFile = in.readString();
    this.checkFile = in.readString();
    this.emailFile = in.readString();
    this.restrictFile = in.readString();
    // Reads 1 as true and any other int as false.
    this.isRestrictEnabled = in.readInt() == 1;
  }

  /**
   * build leaves appId unchecked, so this returns null when setAppId was never called or was given
   * null.
   */
  @NonNull public String getAppId() {
    return appId;
  }

  @NonNull public String getBirthdayFile() {
    return birthdayFile;
  }

  @NonNull public String getCheckFile() {
    return checkFile;
  }

  @NonNull public String getEmailFile() {
    return emailFile;
  }

  @NonNull public String getRestrictFile() {
    return restrictFile;
  }

  public boolean isRestrictEnabled() {
    return isRestrictEnabled;
  }

  @NonNull public static Builder builder() {
    return new Builder();
  }

  @Override public int describeContents() {
    return 0;
  }

  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(appId);
    dest.writeString(birthdayFile);
    dest.writeString(checkFile);
    dest.writeString(emailFile);
    dest.writeString(restrictFile);
    dest.writeInt(isRestrictEnabled ? 1 : 0);
  }

  /**
   * The factory the framework uses to rebuild instances, for example when getParcelable reads the
   * dialog's arguments.
   */
  public static final Creator<CoppaOptions> CREATOR = new Creator<CoppaOptions>() {
    @Override public CoppaOptions createFromParcel(Parcel in) {
      return new CoppaOptions(in);
    }

    @Override public CoppaOptions[] newArray(int size) {
      return new CoppaOptions[size];
    }
  };

  /**
   * Mutable. build() writes the defaults back into the builder's own fields, so a later build from
   * the same builder sees them too.
   */
  public static class Builder {
    private String appId;
    private String birthdayFile;
    private String checkFile;
    private String emailFile;
    private String restrictFile;
    private boolean isRestrictEnabled;

    @NonNull public Builder setAppId(@Nullable String appId) {
      this.appId = appId;
      return this;
    }

    @NonNull public Builder setBirthdayFile(@Nullable String birthdayFile) {
      this.birthdayFile = birthdayFile;
      return this;
    }

    @NonNull public Builder setCheckFile(@Nullable String checkFile) {
      this.checkFile = checkFile;
      return this;
    }

    @NonNull public Builder setEmailFile(@Nullable String emailFile) {
      this.emailFile = emailFile;
      return this;
    }

    @NonNull public Builder setRestrictFile(@Nullable String restrictFile) {
      this.restrictFile = restrictFile;
      return this;
    }

    @NonNull public Builder setRestrictEnabled(boolean restrictEnabled) {
      isRestrictEnabled = restrictEnabled;
      return this;
    }

    /**
     * Each path that isEmpty reports empty is replaced by its default; for example,
     * setEmailFile(null) ends as coppa/mrgscoppa_email.html. The restrict flag stays false unless
     * setRestrictEnabled(true) was called.
     */
    @NonNull public CoppaOptions build() {
      if (MRGSStringUtils.isEmpty(birthdayFile)) {
        birthdayFile = DEFAULT_BIRTHDAY_FILE;
      }
      if (MRGSStringUtils.isEmpty(checkFile)) {
        checkFile = DEFAULT_CHECK_FILE;
      }
      if (MRGSStringUtils.isEmpty(emailFile)) {
        emailFile = DEFAULT_EMAIL_FILE;
      }
      if (MRGSStringUtils.isEmpty(restrictFile)) {
        restrictFile = DEFAULT_RESTRICT_FILE;
      }

      return new CoppaOptions(this);
    }
  }
}
