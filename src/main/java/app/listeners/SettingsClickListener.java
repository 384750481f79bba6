/*
 * Stateless view click listener reached through its single static instance, so every caller shares
 * one object.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.SettingsFragment;

public final class SettingsClickListener implements View.OnClickListener {
    public static final SettingsClickListener instance = new SettingsClickListener();

    @Override
    public final void onClick(View view) {
        String tag = SettingsFragment.TAG;
    }
}
