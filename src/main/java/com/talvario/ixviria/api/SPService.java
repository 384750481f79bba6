/*
 * Wraps one private SharedPreferences file behind typed getters and setters, each using a key
 * constant below. Every setter writes with apply, so the next getter sees the new value at once
 * while the disk write happens in the background. When a key is absent, getters fall back to
 * defaults: null for strings except the driver type, false for flags, and 0 for the timestamps and
 * the rental end date. Callers reach the class only through getSPService, which builds the single
 * instance lazily.
 */
package com.talvario.ixviria.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app API's stored session and user state: the token and app user id from the PIN
 * verification, the program and driver type from the end-program call, and the flags the screens
 * set once (privacy, onboarding, rating prompts). Everything lives in one preferences file, so
 * clear() forgets it all at logout.
 */
public class SPService {

    /**
     * Renaming the file or any key below would orphan values already saved on devices, and those
     * values would then read back as defaults.
     */
    private static final String PREFERENCES_NAME = "com.talvario.ixviria.api.SP_SERVICE";

    private static final String TOKEN = "token";
    private static final String APP_USER_ID = "app_user_id";
    private static final String SHORT_USER_ID = "short_user_id";
    private static final String DRIVER_TYPE = "driver_type";
    private static final String PROGRAM_TYPE = "program_type";
    private static final String CAN_ORDER_SENSORS = "can_order_sensors";
    private static final String SCORE = "score";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String RENTAL_END_DATE = "rental_end_date";
    private static final String RENTAL_PHONE_NUMBER = "rental_phone_number";
    private static final String DATA_PRIVACY = "data_privacy";
    private static final String PRIVACY_POLICY = "privacy_policy";
    private static final String POPI_SHOWN = "popi_shown";
    private static final String ONBOARDING_SHOWN = "onboarding_shown";
    private static final String CONSENT_SHARING = "consent_sharing_personal_info";
    private static final String ACTIVITY_RECOGNITION_ASKED = "activity_recognition_asked";
    private static final String RATE_APP_PUSH = "rate_app_push_received";
    private static final String LAST_RATE_DIALOG = "last_rate_dialog_shown";
    private static final String LAST_APP_RATED = "last_app_rated";
    private static final String EMAIL = "email";
    private static final String RENTAL_SERIAL_NUMBER = "rental_serial_number";

    /**
     * Held for the life of the process and shared by every caller.
     */
    private static SPService spService;

    private final SharedPreferences preferences;

    private SPService(Context context) {
        // The application context is used so that the singleton does not hold on to the Activity
        // or Service that first asked for it.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance per process, on the application context, so every screen sees the same values.
     */
    public static synchronized SPService getSPService(Context context) {
        // Being synchronized keeps two threads from each building an instance on the first call.
        // Later calls ignore their context argument.
        if (spService == null) {
            spService = new SPService(context);
        }
        return spService;
    }

    public void clear() {
        // Removes every key in the file, including the token, driver type and one-time flags.
        // Afterwards onboarding, privacy and consent all read as false again.
        preferences.edit().clear().apply();
    }

    public String getToken() {
        return preferences.getString(TOKEN, null);
    }

    public void setToken(String token) {
        preferences.edit().putString(TOKEN, token).apply();
    }

    public String getAppUserId() {
        return preferences.getString(APP_USER_ID, null);
    }

    public void setAppUserId(String appUserId) {
        preferences.edit().putString(APP_USER_ID, appUserId).apply();
    }

    public String getShortUserId() {
        return preferences.getString(SHORT_USER_ID, null);
    }

    public void setShortUserId(long shortUserId) {
        // Stored as the decimal string of the number, so 12345 is kept as "12345", and
        // getShortUserId hands back a String the caller must parse.
        preferences.edit().putString(SHORT_USER_ID, String.valueOf(shortUserId)).apply();
    }

    /**
     * Empty until the end-program call has stored one; callers compare it with equals.
     */
    public String getDriverType() {
        // The empty default keeps callers' equals checks from throwing; an unset type simply
        // matches no driver type.
        return preferences.getString(DRIVER_TYPE, "");
    }

    public void setDriverType(String driverType) {
        // A null driver type is stored as the empty string, so the getter never returns null.
        preferences.edit().putString(DRIVER_TYPE, driverType == null ? "" : driverType).apply();
    }

    public String getProgramType() {
        return preferences.getString(PROGRAM_TYPE, null);
    }

    public void setProgramType(String programType) {
        preferences.edit().putString(PROGRAM_TYPE, programType).apply();
    }

    public boolean canOrderSensors() {
        // False until something stores permission from the server, so OrderSensorCard stays hidden
        // until then.
        return preferences.getBoolean(CAN_ORDER_SENSORS, false);
    }

    public void setCanOrderSensors(boolean canOrderSensors) {
        preferences.edit().putBoolean(CAN_ORDER_SENSORS, canOrderSensors).apply();
    }

    public void setScore(int score) {
        preferences.edit().putInt(SCORE, score).apply();
    }

    public String getFirstName() {
        return preferences.getString(FIRST_NAME, null);
    }

    public void setRenterFirstName(String firstName) {
        // Writes the same key that getFirstName reads.
        preferences.edit().putString(FIRST_NAME, firstName).apply();
    }

    public String getLastName() {
        return preferences.getString(LAST_NAME, null);
    }

    public long getRentalEndDate() {
        // 0 means no rental end date has been stored since install or the last clear().
        return preferences.getLong(RENTAL_END_DATE, 0L);
    }

    public void setRentalEndDate(long rentalEndDate) {
        preferences.edit().putLong(RENTAL_END_DATE, rentalEndDate).apply();
    }

    public String getRentalPhoneNumber() {
        return preferences.getString(RENTAL_PHONE_NUMBER, null);
    }

    public void setRentalPhoneNumber(String rentalPhoneNumber) {
        preferences.edit().putString(RENTAL_PHONE_NUMBER, rentalPhoneNumber).apply();
    }

    public boolean getDataPrivacy() {
        return preferences.getBoolean(DATA_PRIVACY, false);
    }

    public void setDataPrivacy(boolean dataPrivacy) {
        preferences.edit().putBoolean(DATA_PRIVACY, dataPrivacy).apply();
    }

    public boolean isPrivacyPolicyAccepted() {
        return preferences.getBoolean(PRIVACY_POLICY, false);
    }

    public void setPrivacyPolicy(boolean accepted) {
        preferences.edit().putBoolean(PRIVACY_POLICY, accepted).apply();
    }

    public void setPOPIShown(boolean shown) {
        preferences.edit().putBoolean(POPI_SHOWN, shown).apply();
    }

    public boolean isOnboardingWasShown() {
        return preferences.getBoolean(ONBOARDING_SHOWN, false);
    }

    public void setOnboardingWasShown(boolean shown) {
        preferences.edit().putBoolean(ONBOARDING_SHOWN, shown).apply();
    }

    public boolean isConsentToSharingPersonalInfo() {
        return preferences.getBoolean(CONSENT_SHARING, false);
    }

    public void setConsentToSharingPersonalInfo(boolean consent) {
        preferences.edit().putBoolean(CONSENT_SHARING, consent).apply();
    }

    public boolean isActivityRecognitionPermissionAsked() {
        return preferences.getBoolean(ACTIVITY_RECOGNITION_ASKED, false);
    }

    public void setActivityRecognitionPermissionAsked(boolean asked) {
        preferences.edit().putBoolean(ACTIVITY_RECOGNITION_ASKED, asked).apply();
    }

    public boolean isRateAppPushReceived() {
        return preferences.getBoolean(RATE_APP_PUSH, false);
    }

    public void rateAppPushReceived(boolean received) {
        // Despite its name this is the setter for the flag isRateAppPushReceived reads.
        preferences.edit().putBoolean(RATE_APP_PUSH, received).apply();
    }

    public long getLastRateDialogShown() {
        // 0 means the rating dialog has not been shown since install or the last clear().
        return preferences.getLong(LAST_RATE_DIALOG, 0L);
    }

    public void setLastRateDialogShow(long timestamp) {
        // Pairs with getLastRateDialogShown; the value is stored exactly as passed.
        preferences.edit().putLong(LAST_RATE_DIALOG, timestamp).apply();
    }

    public long getLastAppRated() {
        // 0 until a rating time is stored.
        return preferences.getLong(LAST_APP_RATED, 0L);
    }

    public void setLastAppRated(long timestamp) {
        preferences.edit().putLong(LAST_APP_RATED, timestamp).apply();
    }

    // Profile rows of TawProfileFragment.

    public void setLastName(String lastName) {
        // Writes the same key that getLastName reads.
        preferences.edit().putString(LAST_NAME, lastName).apply();
    }

    public String getEmail() {
        return preferences.getString(EMAIL, null);
    }

    public void setEmail(String email) {
        // Null until set; clear() removes it along with the rest of the session.
        preferences.edit().putString(EMAIL, email).apply();
    }

    /** Nothing stores a rental serial number yet, so this stays null until something does. */
    public String getRentalSerialNumber() {
        return preferences.getString(RENTAL_SERIAL_NUMBER, null);
    }
}
