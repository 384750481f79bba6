/*
 * Switch listener for the panic button setting. On each change it logs a change_settings analytics
 * event with the setting name, the new value and the screen name, then stores the new enabled
 * state in PanicConfiguration.
 */
package app.listeners;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.talvario.ixviria.app.SettingsFragment;
import com.talvario.ixviria.util.new_panic_flow.PanicConfiguration;

public final class PanicSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsFragment fragment;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Bundle bundle = new Bundle();
        bundle.putString("settings_name", "panic_button_enabled");
        bundle.putBoolean("new_value", isChecked);
        // The screen name is the fragment's title text, resolved from mTitleResId at click time.
        bundle.putString("screen_name", fragment.getString(fragment.mTitleResId));
        fragment.mFirebaseAnalytics.logEvent("change_settings", bundle);
        // The event is logged before the setting is stored, so analytics sees the change before
        // PanicConfiguration is updated.
        PanicConfiguration.setPanicEnabled(isChecked);
    }

    public PanicSwitchListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }
}
