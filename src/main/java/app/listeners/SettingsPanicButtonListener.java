/*
 * Click listener that asks the settings fragment's activity to show the fragment named
 * PanicButtonTestFragment, passing a new empty Bundle with it.
 */
package app.listeners;

import android.os.Bundle;
import android.view.View;

import com.talvario.ixviria.app.SettingsFragment;

public final class SettingsPanicButtonListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    public SettingsPanicButtonListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        fragment.mActivity.showFragment("PanicButtonTestFragment", bundle);
    }
}
