/*
 * Card click handler that passes each click to the permission card manager's openVehiclesFragment,
 * which does the navigation.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.cards.PermissionCardManager;

public final class OpenVehiclesClickListener implements View.OnClickListener {

    public final PermissionCardManager cardManager;

    public OpenVehiclesClickListener(final PermissionCardManager cardManager) {
        this.cardManager = cardManager;
    }

    @Override
    public final void onClick(final View v) {
        cardManager.openVehiclesFragment();
    }
}
