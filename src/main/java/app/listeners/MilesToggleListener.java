/*
 * Handles the miles option in settings. It logs a change_settings event for use_miles, stores the
 * choice as the activity's show-miles preference, and sets the paired radio button to the opposite
 * state.
 */
package app.listeners;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.talvario.ixviria.app.SettingsFragment;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class MilesToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final SettingsFragment fragment;
    public final RadioButton milesButton;

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        SettingsFragment settingsFragment = this.fragment;
        RadioButton milesButton = this.milesButton;
        Bundle bundle = new Bundle();
        bundle.putString("settings_name", "use_miles");
        bundle.putBoolean("new_value", isChecked);
        bundle.putString("screen_name", settingsFragment.getString(settingsFragment.mTitleResId));
        settingsFragment.mFirebaseAnalytics.logEvent("change_settings", bundle);
        settingsFragment.mActivity.setShowMilesPreference(isChecked);
        // Keeps the two buttons exclusive by hand: checking this one (true) unchecks milesButton,
        // and unchecking it (false) checks milesButton.
        milesButton.setChecked(!isChecked);
    }
}
