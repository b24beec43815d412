/*
 * Holds settings as plain fields with getters and setters: a code, texts and class names for
 * permission-request and settings dialogs, write-permission dialog texts, two dialog theme ids,
 * error-page texts, and category, text, extra-param, fullscreen and language values. The object
 * can travel between Android components as a Parcelable. writeToParcel and the Parcel constructor
 * walk the fields in one fixed order, so the two must change together. The three error texts start
 * with defaults, while every other string starts as null.
 */
package ru.pelraro.mrgservice.utils;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public class MyComSupportParams implements Parcelable {

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel; newArray
     * returns an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator<MyComSupportParams> CREATOR
            = new Parcelable.Creator<MyComSupportParams>() {
        public MyComSupportParams createFromParcel(Parcel in) {
            return new MyComSupportParams(in);
        }

        public MyComSupportParams[] newArray(int size) {
            return new MyComSupportParams[size];
        }
    };
    /**
     * These defaults apply to instances built with the no-arg constructor. The Parcel constructor
     * overwrites them with whatever was written, which can be null if a setter was given null.
     */
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_BUTTON_DEFAULT = "OK";

    /**
     * Null until setCode is called; it is written and read first in the Parcel order.
     */
    @Nullable
    private String code;
    private String requestRationalDialogText;
    private String requestRationalDialogHeader;
    private String requestSettingsDialogText;
    private String requestSettingsDialogHeader;
    private String requestSettingsPositiveButton;
    private String requestSettingsNegativeButton;
    private String requestSettingsToastMessage;
    private String requestRationalActivityClassName;
    private String requestSettingClassName;
    private String writePermissionRationaleTitle;
    private String writePermissionRationaleMessage;
    private String writePermissionRationaleOkButton;
    private String writePermissionRationaleCancelButton;
    private String writePermissionSettingsTitle;
    private String writePermissionSettingsMessage;
    private String writePermissionSettingsSettingsButton;
    private String writePermissionSettingsCancelButton;
    /**
     * Theme ids default to 0 when never set and travel through the Parcel as plain ints.
     */
    private int requestRationalDialogTheme;
    private int requestSettingsDialogTheme;
    private String errorMessage = ERROR_MESSAGE_DEFAULT;
    private String errorTitle = ERROR_TITLE_DEFAULT;
    private String errorButton = ERROR_BUTTON_DEFAULT;
    private String category;
    private String text;
    private String extraParam;
    /**
     * Defaults to false; in the Parcel it travels as a single byte, not a boolean.
     */
    private boolean fullscreen;
    @Nullable
    private String localizationLanguage;

    /**
     * Leaves every string null except errorMessage, errorTitle and errorButton, which keep their
     * defaults.
     */
    public MyComSupportParams() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: 18 strings from code to
     * writePermissionSettingsCancelButton, two ints, six strings from errorMessage to extraParam,
     * one byte, then localizationLanguage. If any entry were moved on one side only, strings would
     * land silently in the wrong fields, and the ints and byte would be read from the wrong
     * positions.
     */
    private MyComSupportParams(Parcel in){
        this.code = in.readString();
        this.requestRationalDialogText = in.readString();
        this.requestRationalDialogHeader = in.readString();
        this.requestSettingsDialogText = in.readString();
        this.requestSettingsDialogHeader = in.readString();
        this.requestSettingsPositiveButton = in.readString();
        this.requestSettingsNegativeButton = in.readString();
        this.requestSettingsToastMessage = in.readString();
        this.requestRationalActivityClassName = in.readString();
        this.requestSettingClassName = in.readString();
        this.writePermissionRationaleTitle = in.readString();
        this.writePermissionRationaleMessage = in.readString();
        this.writePermissionRationaleOkButton = in.readString();
        this.writePermissionRationaleCancelButton = in.readString();
        this.writePermissionSettingsTitle = in.readString();
        this.writePermissionSettingsMessage = in.readString();
        this.writePermissionSettingsSettingsButton = in.readString();
        this.writePermissionSettingsCancelButton = in.readString();
        this.requestRationalDialogTheme = in.readInt();
        this.requestSettingsDialogTheme = in.readInt();
        this.errorMessage = in.readString();
        this.errorTitle = in.readString();
        this.errorButton = in.readString();
        this.category = in.readString();
        this.text = in.readString();
        this.extraParam = in.readString();
        // Only the byte 1 reads as true; writeToParcel writes only 1 or 0, so the value
        // round-trips.
        this.fullscreen = in.readByte() == 1;
        this.localizationLanguage = in.readString();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor; all are strings, ints or the boolean
        // byte.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null, and readString gives null back, so unset fields
        // round-trip as null. The flags argument is not used.
        dest.writeString(this.code);
        dest.writeString(this.requestRationalDialogText);
        dest.writeString(this.requestRationalDialogHeader);
        dest.writeString(this.requestSettingsDialogText);
        dest.writeString(this.requestSettingsDialogHeader);
        dest.writeString(this.requestSettingsPositiveButton);
        dest.writeString(this.requestSettingsNegativeButton);
        dest.writeString(this.requestSettingsToastMessage);
        dest.writeString(this.requestRationalActivityClassName);
        dest.writeString(this.requestSettingClassName);
        dest.writeString(this.writePermissionRationaleTitle);
        dest.writeString(this.writePermissionRationaleMessage);
        dest.writeString(this.writePermissionRationaleOkButton);
        dest.writeString(this.writePermissionRationaleCancelButton);
        dest.writeString(this.writePermissionSettingsTitle);
        dest.writeString(this.writePermissionSettingsMessage);
        dest.writeString(this.writePermissionSettingsSettingsButton);
        dest.writeString(this.writePermissionSettingsCancelButton);
        dest.writeInt(this.requestRationalDialogTheme);
        dest.writeInt(this.requestSettingsDialogTheme);
        dest.writeString(this.errorMessage);
        dest.writeString(this.errorTitle);
        dest.writeString(this.errorButton);
        dest.writeString(this.category);
        dest.writeString(this.text);
        dest.writeString(this.extraParam);
        dest.writeByte((byte) (this.fullscreen ? 1 : 0));
        dest.writeString(this.localizationLanguage);
    }

    @Nullable
    public String getCode() {
        return code;
    }

    /**
     * Nullable; null clears the code.
     */
    public void setCode(@Nullable String code) {
        this.code = code;
    }

    /**
     * Stores the argument in requestRationalDialogText as given, with no null or empty check;
     * getRequestRationalDialogText returns it.
     */
    public void setRequestRationalDialogText(String requestNativeDialogText) {
        this.requestRationalDialogText = requestNativeDialogText;
    }

    public void setRequestRationalDialogHeader(String requestNativeDialogHeader) {
        this.requestRationalDialogHeader = requestNativeDialogHeader;
    }

    public void setRequestSettingsDialogText(String requestHelpTextSettings) {
        this.requestSettingsDialogText = requestHelpTextSettings;
    }

    public void setRequestSettingsDialogHeader(String requestNativeDialogHeaderSettings) {
        this.requestSettingsDialogHeader = requestNativeDialogHeaderSettings;
    }

    public void setRequestSettingsPositiveButton(String requestHelpPositiveSettings) {
        this.requestSettingsPositiveButton = requestHelpPositiveSettings;
    }

    public void setRequestSettingsNegativeButton(String requestHelpNegativeSettings) {
        this.requestSettingsNegativeButton = requestHelpNegativeSettings;
    }

    public void setRequestSettingsToastMessage(String requestHelpToastSettings) {
        this.requestSettingsToastMessage = requestHelpToastSettings;
    }

    /**
     * Replaces the default; passing null leaves the field null, and the default is not restored.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setErrorButton(String errorButton) {
        this.errorButton = errorButton;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /**
     * Stores the class name text as given; nothing in this class resolves or checks it.
     */
    public void setRequestRationalActivityClassName(String requestRationalActivityClassName) {
        this.requestRationalActivityClassName = requestRationalActivityClassName;
    }

    public void setRequestSettingClassName(String requestSettingClassName) {
        this.requestSettingClassName = requestSettingClassName;
    }

    /**
     * Stored as given; the getter returns 0 if this setter was never called.
     */
    public void setRequestRationalDialogTheme(int requestRationalDialogTheme) {
        this.requestRationalDialogTheme = requestRationalDialogTheme;
    }

    public void setRequestSettingsDialogTheme(int requestSettingsDialogTheme) {
        this.requestSettingsDialogTheme = requestSettingsDialogTheme;
    }

    public String getRequestRationalDialogText() {
        return requestRationalDialogText;
    }

    public String getRequestRationalDialogHeader() {
        return requestRationalDialogHeader;
    }

    public String getRequestSettingsDialogText() {
        return requestSettingsDialogText;
    }

    public String getRequestSettingsDialogHeader() {
        return requestSettingsDialogHeader;
    }

    public String getRequestSettingsPositiveButton() {
        return requestSettingsPositiveButton;
    }

    public String getRequestSettingsNegativeButton() {
        return requestSettingsNegativeButton;
    }

    public String getRequestSettingsToastMessage() {
        return requestSettingsToastMessage;
    }

    public String getRequestRationalActivityClassName() {
        return requestRationalActivityClassName;
    }

    public String getRequestSettingClassName() {
        return requestSettingClassName;
    }

    public int getRequestRationalDialogTheme() {
        return requestRationalDialogTheme;
    }

    public int getRequestSettingsDialogTheme() {
        return requestSettingsDialogTheme;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorButton() {
        return errorButton;
    }

    public String getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * The write-permission getters are marked Nullable because those fields stay null until the
     * grouped setters below are called.
     */
    @Nullable
    public String getWritePermissionRationaleTitle() {
        return writePermissionRationaleTitle;
    }

    @Nullable
    public String getWritePermissionRationaleMessage() {
        return writePermissionRationaleMessage;
    }

    @Nullable
    public String getWritePermissionRationaleOkButton() {
        return writePermissionRationaleOkButton;
    }

    @Nullable
    public String getWritePermissionRationaleCancelButton() {
        return writePermissionRationaleCancelButton;
    }

    @Nullable
    public String getWritePermissionSettingsTitle() {
        return writePermissionSettingsTitle;
    }

    @Nullable
    public String getWritePermissionSettingsMessage() {
        return writePermissionSettingsMessage;
    }

    @Nullable
    public String getWritePermissionSettingsSettingsButton() {
        return writePermissionSettingsSettingsButton;
    }

    @Nullable
    public String getWritePermissionSettingsCancelButton() {
        return writePermissionSettingsCancelButton;
    }

    /**
     * Sets all four rationale dialog fields in one call; a null argument clears its field.
     */
    public void setWritePermissionRationaleDialogParams(String title,
                                                        String message,
                                                        String okButton,
                                                        String cancelButton) {
        writePermissionRationaleTitle = title;
        writePermissionRationaleMessage = message;
        writePermissionRationaleOkButton = okButton;
        writePermissionRationaleCancelButton = cancelButton;
    }

    /**
     * The okButton argument goes into writePermissionSettingsSettingsButton, so
     * getWritePermissionSettingsSettingsButton returns it.
     */
    public void setWritePermissionSettingsDialogParams(String title,
                                                       String message,
                                                       String okButton,
                                                       String cancelButton) {
        writePermissionSettingsTitle = title;
        writePermissionSettingsMessage = message;
        writePermissionSettingsSettingsButton = okButton;
        writePermissionSettingsCancelButton = cancelButton;
    }

    @Nullable
    public String getLocalizationLanguage() {
        return localizationLanguage;
    }

    /**
     * Nullable; null is allowed and passes through the Parcel unchanged.
     */
    public void setLocalizationLanguage(@Nullable String localizationLanguage) {
        this.localizationLanguage = localizationLanguage;
    }
}
