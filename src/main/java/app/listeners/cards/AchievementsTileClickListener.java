/*
 * Dashboard tile click handler that opens the screen named ProfileFragment through the card
 * manager's activity. It then sends a dashboard tap analytics event labelled Achievements-Tile
 * with value 0.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.cards.AchievementsCardManager;

public final class AchievementsTileClickListener implements View.OnClickListener {

    public final AchievementsCardManager cardManager;

    public AchievementsTileClickListener(final AchievementsCardManager cardManager) {
        this.cardManager = cardManager;
    }

    @Override
    public final void onClick(final View v) {
        cardManager.mActivity.showFragment("ProfileFragment");

        // The event is sent after the navigation request, on every click.
        DwApplication.AppAnalyticsSingleton.sendAnalytics(
                R.string.analytics_category_dashboard,
                R.string.analytics_action_tap,
                "Achievements-Tile",
                0
        );
    }
}
