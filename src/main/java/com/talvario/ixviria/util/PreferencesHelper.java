/*
 * Stores status and score values for the current user in one private SharedPreferences file opened
 * from the application object. Each value has a getter that returns a fixed default when the key
 * is absent and a setter that writes through apply, so the change is visible in memory at once and
 * saved to disk in the background. existVitalityStatusInfo lets callers tell real stored status
 * data from those defaults.
 */
package com.talvario.ixviria.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.ixviria.app.DwApplication;

public class PreferencesHelper {

    /**
     * Every key shares the package prefix, and all of them live in this one file.
     */
    private static final String PREFERENCES_NAME = "com.talvario.ixviria.app" + ".SHARED_PREFERENCES";

    private static final String PROGRAM_STATUS_DESCR = "com.talvario.ixviria.app" + ".PROGRAM_STATUS_DESCR";

    private static final String CURR_VITA_DRIVE_PTS = "com.talvario.ixviria.app" + ".CURR_VITA_DRIVE_PTS";

    private static final String POINTS_TO_NEXT_STATUS = "com.talvario.ixviria.app" + ".POINTS_TO_NEXT_STATUS";

    private static final String NEXT_STATUS_DESCR = "com.talvario.ixviria.app" + ".NEXT_STATUS_DESCR";

    private static final String USER_SCORE_KM = "com.talvario.ixviria.app" + ".USER_SCORE_KM";

    private static final String SCORE = "com.talvario.ixviria.app" + ".SCORE";

    private static final String MAX_SCORE = "com.talvario.ixviria.app" + ".MAX_SCORE";

    private SharedPreferences sharedPreferences;

    public PreferencesHelper(){
        // Depends on DwApplication.getApplication() returning the running Application, so the
        // helper can be created without passing a Context.
        Application application = DwApplication.getApplication();
        sharedPreferences = application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void clear(){
        // Removes every key at once, after which the getters return their defaults again.
        sharedPreferences.edit().clear().apply();
    }

    public String getProgramStatusDescription() {
        return sharedPreferences.getString(PROGRAM_STATUS_DESCR, "Blue");
    }

    public void putProgramStatusDescription(String programStatusDescription) {
        sharedPreferences.edit().putString(PROGRAM_STATUS_DESCR, programStatusDescription).apply();
    }

    public boolean existVitalityStatusInfo(){
        // Only the four status keys are checked; scores and distance are not part of this test.
        // The getters alone cannot show absence, because they return defaults.
        return sharedPreferences.contains(PROGRAM_STATUS_DESCR) &&
                sharedPreferences.contains(CURR_VITA_DRIVE_PTS) &&
                sharedPreferences.contains(POINTS_TO_NEXT_STATUS) &&
                sharedPreferences.contains(NEXT_STATUS_DESCR);
    }

    public String getCurrVitaDrivePoints() {
        return sharedPreferences.getString(CURR_VITA_DRIVE_PTS, "-");
    }

    public void putCurrVitaDrivePoints(String currVitaDrivePoints) {
        sharedPreferences.edit().putString(CURR_VITA_DRIVE_PTS, currVitaDrivePoints).apply();
    }

    public int getPointsToNextStatus() {
        // Stored with putInt; reading a key written with another type would throw
        // ClassCastException.
        return sharedPreferences.getInt(POINTS_TO_NEXT_STATUS, 300);
    }

    public void putPointsToNextStatus(int pointsToNextStatus) {
        sharedPreferences.edit().putInt(POINTS_TO_NEXT_STATUS, pointsToNextStatus).apply();
    }

    public String getNextStatusDescription() {
        return sharedPreferences.getString(NEXT_STATUS_DESCR, "Bronze");
    }

    public void putNextStatusDescription(String nextStatusDescription) {
        sharedPreferences.edit().putString(NEXT_STATUS_DESCR, nextStatusDescription).apply();
    }

    public float getUserScoreKm() {
        return sharedPreferences.getFloat(USER_SCORE_KM, 0);
    }

    public void putUserScoreKm(double userScoreKm) {
        // Narrowed from double to float before storing, so extra precision is lost, e.g.
        // 12.3456789012 comes back as roughly 12.345679.
        sharedPreferences.edit().putFloat(USER_SCORE_KM, (float) userScoreKm).apply();
    }

    public float getScore() {
        return sharedPreferences.getFloat(SCORE, 0);
    }

    public void putScore(double score) {
        sharedPreferences.edit().putFloat(SCORE, (float) score).apply();
    }

    public int getMaxScore() {
        return sharedPreferences.getInt(MAX_SCORE, 25);
    }

    public void putMaxScore(int maxScore) {
        sharedPreferences.edit().putInt(MAX_SCORE, maxScore).apply();
    }
}
