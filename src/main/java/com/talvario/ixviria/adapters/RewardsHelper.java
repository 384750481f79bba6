/*
 * Keeps one app Model in a static field and uses it to read reward settings from
 * DwApplication.mClientConfigManager. init must run before settings(). settings() returns null
 * when rewards are off and parses the settings JSON into RewardSettings when they are on.
 */
package com.talvario.ixviria.adapters;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.types.RewardSettings;
import com.talvario.sdk.Model;

import com.google.gson.reflect.TypeToken;

public class RewardsHelper {
    public final static String TAG = "RewardsHelper";
    public static Model mModel;

    /**
     * Only the first non-null model is kept; later calls, and calls with null, change nothing.
     */
    public static void init(Model model) {
        if (mModel == null && model != null) {
            mModel = model;
        }
    }

    public synchronized static RewardSettings settings() {
        RewardSettings settings = null;
        if ( mModel == null ) {
            throw new IllegalStateException("Must call init with valid app model before getting rewards settings");
        }
        // When rewards are enabled, a missing or blank settings string throws. For example, "   "
        // trims to length 0 and reaches the exception below.
        if ( DwApplication.mClientConfigManager.getBoolean(mModel.getContext().getString(R.string.mobile_config_key_enable_rewards)) ) {
            String rewardsSettings = DwApplication.mClientConfigManager.getString(mModel.getContext().getString(R.string.mobile_config_key_rewards_settings));
            if ( rewardsSettings != null && rewardsSettings.trim().length() > 0 ) {
                settings = mModel.getGson().fromJson(rewardsSettings, new TypeToken<RewardSettings>(){}.getType());
            } else {
                throw new IllegalStateException("mobileui:rewards_setting is invalid even though mobileui:enable_rewards is true");
            }
        }
        return settings;
    }
}
