/*
 * Dialog button listener that runs the settings fragment's confirmForgerMe step on any button it
 * is set on.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.SettingsFragment;

public final class SettingsForgetMeListener implements DialogInterface.OnClickListener {
    public final SettingsFragment fragment;

    public SettingsForgetMeListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.confirmForgerMe();
    }
}
