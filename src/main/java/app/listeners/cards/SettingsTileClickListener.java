/*
 * Tile click handler that opens the screen named SettingsFragment; it reaches the activity through
 * the held PermissionCardManager.Subscriber's cardManager.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.cards.PermissionCardManager;

public final class SettingsTileClickListener implements View.OnClickListener {

    public final PermissionCardManager.Subscriber subscriber;

    public SettingsTileClickListener(final PermissionCardManager.Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public final void onClick(final View v) {
        subscriber.cardManager.mActivity.showFragment("SettingsFragment");
    }
}
