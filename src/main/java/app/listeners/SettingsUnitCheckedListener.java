/*
 * Reacts to the kilometres option being toggled. It logs a change_settings analytics event and
 * stores the unit preference.
 */
package app.listeners;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.talvario.ixviria.app.SettingsFragment;

public final class SettingsUnitCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsFragment fragment;
    public final RadioButton radioButton;

    public SettingsUnitCheckedListener(SettingsFragment settingsFragment, RadioButton radioButton) {
        this.fragment = settingsFragment;
        this.radioButton = radioButton;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SettingsFragment settingsFragment = this.fragment;
        RadioButton radioButton = this.radioButton;
        Bundle bundle = new Bundle();
        bundle.putString("settings_name", "use_km");
        bundle.putBoolean("new_value", isChecked);
        bundle.putString("screen_name", settingsFragment.getString(settingsFragment.mTitleResId));
        settingsFragment.mFirebaseAnalytics.logEvent("change_settings", bundle);
        // The checked state means kilometres, so miles are shown only when it is off, and the
        // paired radio button is set to the opposite state. For example, checking it stores miles
        // as false and unchecks the other button.
        settingsFragment.mActivity.setShowMilesPreference(!isChecked);
        radioButton.setChecked(!isChecked);
    }
}
