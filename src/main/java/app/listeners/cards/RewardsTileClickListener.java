/*
 * Tile click handler that opens the screen named RewardsFragment through the card manager's
 * mActivity field, the same target as RewardsClickListener.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.cards.RewardsCardManager;

public final class RewardsTileClickListener implements View.OnClickListener {

    public final RewardsCardManager cardManager;

    public RewardsTileClickListener(final RewardsCardManager cardManager) {
        this.cardManager = cardManager;
    }

    @Override
    public final void onClick(final View v) {
        cardManager.mActivity.showFragment("RewardsFragment");
    }
}
