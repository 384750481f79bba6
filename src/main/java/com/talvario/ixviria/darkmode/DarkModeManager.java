/*
 * Chooses whether the app runs in dark, semi-live or live mode, and swaps in replacement fragments
 * to match. The mode comes from a treatment schedule stored as JSON in a marketing material,
 * looked up by the registration token that onAuthorized stores, and falls back to the marketing
 * materials cached in shared preferences. getCurrentMode caches the computed mode until onPause,
 * onStop or onDeauthorized clear it, so the next call recomputes it against the current time. A
 * change of mode is saved under LAST_MODE and resets the notify-on-new-results setting. When the
 * enableDarkMode resource is false, the mode is always LIVE and no fragment is overridden.
 */
package com.talvario.ixviria.darkmode;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.AppPrefs;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.MarketingMaterialsManager;
import com.talvario.ixviria.app.TermsAndConditionsViewFragment;
import com.talvario.ixviria.types.DarkModeTreatments;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.types.MarketingMaterials;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Profile;

import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.Iterator;

/**
 * Decides whether the app runs in dark, semi-live or live mode, based on a treatment schedule
 * delivered as marketing material and keyed by the user's registration token.
 */

public class DarkModeManager {
    public final static String TAG="DarkModeManager";

    /**
     * Preference keys: LAST_MODE holds the int form of the last computed mode, and REG_TOKEN holds
     * the token saved by onAuthorized so the schedule lookup works after a restart.
     */
    private static String LAST_MODE = "LAST_MODE";
    private static String REG_TOKEN = "APP_REG_TOKEN";

    /**
     * Null means not computed yet; getCurrentMode fills it lazily and the lifecycle callbacks
     * reset it to null.
     */
    private DarkModeTreatments.Mode mCurrentMode = null;
    private final Model mModel;
    private String mRegToken;

    /**
     * Read once from resources in the constructor, so the flag stays fixed for this instance's
     * lifetime.
     */
    private final boolean mIsDarkModeEnabled;

    public DarkModeManager(Model model) {
        mModel = model;

        mIsDarkModeEnabled = mModel.getContext().getResources().getBoolean(R.bool.enableDarkMode);
        if (mIsDarkModeEnabled) {
            // The token is loaded only when the feature is enabled; otherwise it stays null,
            // because onAuthorized also returns early when disabled.
            mRegToken = AppPrefs.get(mModel.getContext()).getString(REG_TOKEN, null);
            CLog.d(TAG, "ctor "+mRegToken);
        }
    }

    private DarkModeTreatments.Mode computeCurrentMode() {
        MarketingMaterial mm = MarketingMaterialsManager.get(mModel.getContext()).resolve("TREATMENT_SCHEDULE_JSON_STRING");
        if (mm == null) {
            CLog.w(TAG, "Cannot find marketing material TREATMENT_SCHEDULE_JSON_STRING");
            try {
                Context context = mModel.getContext();
                // Fallback source: the raw marketing-materials JSON cached in preferences. A
                // missing string, a parse failure or a missing key all end up in the catch below.
                SharedPreferences sharedPrefs = context.getSharedPreferences("marketing_manager_prefs", 0);
                String defaultMarketingMaterialsJson = sharedPrefs.getString("com.talvario.ixviria.MARKETING_MATERIALS_JSON", null);
                MarketingMaterials marketingMaterials = mModel.getGson().fromJson(defaultMarketingMaterialsJson, new TypeToken<MarketingMaterials>(){}.getType());
                mm = marketingMaterials.materials.get("TREATMENT_SCHEDULE_JSON_STRING");
                if (mm == null) {
                    throw new Exception("Could not find key TREATMENT_SCHEDULE_JSON_STRING");
                }
            } catch (Exception e) {
                CLog.e(TAG, "inline load of MM failed", e);
                // With no schedule available, the last saved mode is reused, with 1 as the default
                // when none was saved.
                return DarkModeTreatments.fromInt(AppPrefs.get(mModel.getContext()).getInt(LAST_MODE, 1));
            }
        }
           try {
            DarkModeTreatments treatments = mModel.getGson().fromJson(mm.text, new TypeToken<DarkModeTreatments>(){}.getType());
            CLog.v(TAG, "treatments "+treatments+" regToken="+mRegToken);

            // get the schedule for this user
            DarkModeTreatments.Treatment ourTreatment = null;
            // The first treatment whose key equals the token wins. A null token never matches, so
            // the result is LIVE.
            for (DarkModeTreatments.Treatment t : treatments.treatments) {
                if (t.key.equals(mRegToken)) {
                    ourTreatment = t;
                    break;
                }
            }
            if (ourTreatment == null) {
                CLog.v(TAG, "no matching treatment: using LIVE");
                return DarkModeTreatments.Mode.LIVE;
            }
            CLog.v(TAG, "regToken="+mRegToken+" treatment="+ourTreatment.schedule);
            // Entries are scanned in list order and the first one that ends after now supplies the
            // mode. For example, entries ending yesterday (DARK) and next week (SEMILIVE) give
            // SEMILIVE. If every entry has ended, the mode stays DARK.
            Date now = new Date();
            // find the entry for the current time segment (the first one that has not ended yet)
            DarkModeTreatments.Mode darkMode = DarkModeTreatments.Mode.DARK;
            for (DarkModeTreatments.Schedule s : ourTreatment.schedule) {
                if (s.endDatetime.getTime() > now.getTime()) {
                    // found one
                    darkMode = s.mode;
                    break;
                }
            }
            final AppPrefs appPrefs = AppPrefs.get();
            // -1 marks "never saved", which leaves lastDarkMode null, so the first computation
            // always counts as a change.
            int lastMode = appPrefs.getInt(LAST_MODE, -1);
            DarkModeTreatments.Mode lastDarkMode = null;
            if (lastMode >= 0) {
                lastDarkMode = DarkModeTreatments.fromInt(lastMode);
            }
            if (lastDarkMode != darkMode) {
                // report the change
                CLog.i(TAG, "switching from " + lastDarkMode + " to " + darkMode);
                AppPrefs.get(mModel.getContext()).edit().putInt(LAST_MODE, DarkModeTreatments.toInt(darkMode)).apply();
                // Runs only on a transition, so the notification setting is rewritten once per
                // mode change and not on every recompute.
                updatePushNotificationPreference(darkMode);
            } else {
                CLog.i(TAG, "darkMode "+darkMode);
            }
            return darkMode;

        } catch (Exception e) {
            // Any failure while parsing or reading the schedule gives LIVE and leaves LAST_MODE
            // untouched.
            CLog.e(TAG, "computeCurrentMode", e);
            return DarkModeTreatments.Mode.LIVE;
        }
    }

    private void updatePushNotificationPreference(DarkModeTreatments.Mode darkMode) {
        // DARK forces notifications off; any other mode restores the default from resources.
        boolean lastRandomizedDefaultValue = mModel.getContext().getResources().getBoolean(R.bool.notifyOnNewResultsDefault);
        boolean newRandomizedDefaultValue;

        if (darkMode == DarkModeTreatments.Mode.DARK) {
            newRandomizedDefaultValue = false;
        } else {
            newRandomizedDefaultValue = lastRandomizedDefaultValue;
        }
        mModel.getDeviceSettingsManager().setNotifyOnNewResults(newRandomizedDefaultValue);
    }

    public DarkModeTreatments.Mode getCurrentMode() {
        if (!mIsDarkModeEnabled) {
            return DarkModeTreatments.Mode.LIVE;
        }
        if (mCurrentMode == null) {
            mCurrentMode = computeCurrentMode();
        }
        return mCurrentMode;
    }


    /**
     * Returns the fragment that replaces the one with the given tag in the current mode,
     * or null when no override applies.
     */
    public DwFragment getNewOverrideFragment(String tag) {
        // With the feature disabled, no tag is ever overridden.
        if (!mIsDarkModeEnabled)
            return null;

        // Terms and conditions always get a fresh instance when enabled, whatever the mode and
        // whether or not the user is authenticated.
        if (tag.equals(TermsAndConditionsViewFragment.TAG)) {
            return TermsAndConditionsViewFragment.newInstance();
        }

        // that's all for non-authenticated users
        if (mModel.isAuthenticated()){

            if (tag.startsWith("EnableTag")) {
                // no override for enable tags
                return null;
            } else {
                // DARK replaces every remaining tag with the same DarkFragment. SEMILIVE replaces
                // only VariableLeaderboardFragment. LIVE, and SEMILIVE for any other tag, fall
                // through to null.
                switch (getCurrentMode()) {
                    case DARK:
                        return DarkFragment.newInstance(); // always return the same fragment for all tags
                    case SEMILIVE:
                        if (tag.equals("VariableLeaderboardFragment")) {
                            return FeatureNotAvailableFragment.newInstance();
                        }
                }
            }
        }
        return null;
    }

    public void onAuthorized(Profile profile) {
        if (profile == null || profile.regToken == null)
            return;
        if (!mIsDarkModeEnabled)
            return;
        // Same token means nothing changes. A new token is kept in memory and in preferences, but
        // the cached mode is not reset here.
        if (mRegToken != null && profile.regToken.equals(mRegToken)) { return; } // no transition
        CLog.v(TAG, "onAuthorized "+mRegToken);
        mRegToken = profile.regToken;
        AppPrefs.get(mModel.getContext()).edit().putString(REG_TOKEN, profile.regToken).apply();
    }

    public void onDeauthorized() {
        // Clearing both makes the next getCurrentMode recompute with no token, which matches no
        // treatment and so yields LIVE.
        mCurrentMode = null;
        mRegToken = null;
    }

    public void onPause() {
        // Forces a recompute on the next call, so a schedule boundary crossed while the app was in
        // the background takes effect.
        mCurrentMode = null;
    }

    public void onStop() {
        mCurrentMode = null;
    }
}
