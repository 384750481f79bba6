/*
 * Dashboard tile click handler that opens the screen named VariableLeaderboardFragment through the
 * card manager's activity. It then sends a dashboard tap analytics event labelled Leaderboard-Tile
 * with value 0.
 */
package app.listeners.cards;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.cards.LeaderboardCardManager;

public final class LeaderboardTileClickListener implements View.OnClickListener {

    public final LeaderboardCardManager cardManager;

    public LeaderboardTileClickListener(final LeaderboardCardManager cardManager) {
        this.cardManager = cardManager;
    }

    @Override
    public final void onClick(final View v) {
        cardManager.mActivity.showFragment("VariableLeaderboardFragment");

        DwApplication.AppAnalyticsSingleton.sendAnalytics(
                R.string.analytics_category_dashboard,
                R.string.analytics_action_tap,
                "Leaderboard-Tile",
                0
        );
    }
}
