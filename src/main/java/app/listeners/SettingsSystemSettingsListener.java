/*
 * Click listener that opens the device's system Settings screen. The action string equals
 * Settings.ACTION_SETTINGS, and startActivity throws ActivityNotFoundException if nothing handles
 * it.
 */
package app.listeners;

import android.content.Intent;
import android.view.View;

import com.talvario.ixviria.app.SettingsFragment;

public final class SettingsSystemSettingsListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    public SettingsSystemSettingsListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.startActivity(new Intent("android.settings.SETTINGS"));
    }
}
