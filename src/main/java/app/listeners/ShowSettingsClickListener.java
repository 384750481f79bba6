/*
 * Click listener bound to a SettingsFragment; a tap goes through that fragment's activity, which
 * switches screens by tag name.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.SettingsFragment;

public final class ShowSettingsClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    @Override
    public final void onClick(View view) {
        // Opens the screen tagged SettingsFragment.
        fragment.mActivity.showFragment("SettingsFragment");
    }

    public ShowSettingsClickListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }
}
