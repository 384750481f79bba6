/*
 * Checkbox listener for the settings fragment that reacts to a consent box being unchecked.
 */
package app.listeners;

import android.widget.CompoundButton;

import com.talvario.ixviria.app.SettingsFragment;

public final class ConsentCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsFragment fragment;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only unchecking does anything here: it opens the consent sharing dialog. Checking the
        // box leaves everything unchanged.
        if (!isChecked) {
            fragment.showConsentSharingDialog();
        }
    }

    public ConsentCheckedListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }
}
