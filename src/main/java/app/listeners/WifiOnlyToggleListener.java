/*
 * Handles the Wi-Fi only upload switch in settings. It logs a change_settings event for wifi_only,
 * stores the value as the upload-on-Wi-Fi-only setting, and sends a second button press event.
 */
package app.listeners;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.SettingsFragment;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class WifiOnlyToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final SettingsFragment fragment;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        SettingsFragment settingsFragment = this.fragment;
        Bundle bundle = new Bundle();
        bundle.putString("settings_name", "wifi_only");
        bundle.putBoolean("new_value", isChecked);
        bundle.putString("screen_name", settingsFragment.getString(settingsFragment.mTitleResId));
        settingsFragment.mFirebaseAnalytics.logEvent("change_settings", bundle);
        settingsFragment.mConfig.setUploadOnWifiOnly(isChecked);
        // This second event carries the state as a number, 1 for on and 0 for off, so turning the
        // switch on logs the value 1.
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(settingsFragment.mAnalyticsTitle,settingsFragment.getString(R.string.analytics_action_settings_wifi), isChecked ? 1 : 0);
    }

}
