/*
 * Handles the foreground service switch in settings. It logs a change_settings analytics event
 * with the screen title, setting name and new value, then stores the value as the user's
 * foreground service preference.
 */
package app.listeners;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.talvario.ixviria.app.SettingsFragment;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class ForegroundServiceToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final SettingsFragment fragment;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Bundle bundle = new Bundle();
        SettingsFragment settingsFragment = this.fragment;
        bundle.putString("screen_name", settingsFragment.getString(settingsFragment.mTitleResId));
        bundle.putString("settings_name", "settings_foreground_service");
        bundle.putBoolean("new_value", isChecked);
        settingsFragment.mFirebaseAnalytics.logEvent("change_settings", bundle);
        // Logging comes before saving, and the checked state is passed through unchanged.
        settingsFragment.mConfig.setUserPreferenceForServiceForeground(isChecked);
    }
}
