/*
 * Card click handler that opens the screen named RewardsFragment, reaching the activity through
 * the card manager's getActivity() accessor.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.cards.RewardsCardManager;

public final class RewardsClickListener implements View.OnClickListener {

    public final RewardsCardManager cardManager;

    public RewardsClickListener(final RewardsCardManager cardManager) {
        this.cardManager = cardManager;
    }

    @Override
    public final void onClick(final View v) {
        cardManager.getActivity().showFragment("RewardsFragment");
    }
}
