/*
 * Card click handler that opens the screen named PersonalInsightsFragment through the card
 * manager's activity; it sends no analytics event.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.cards.PersonalInsightsCardManager;

public final class PersonalInsightsClickListener implements View.OnClickListener {

    public final PersonalInsightsCardManager cardManager;

    public PersonalInsightsClickListener(final PersonalInsightsCardManager cardManager) {
        this.cardManager = cardManager;
    }

    @Override
    public final void onClick(final View v) {
        cardManager.mActivity.showFragment("PersonalInsightsFragment");
    }
}
