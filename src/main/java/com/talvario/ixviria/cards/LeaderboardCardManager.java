/*
 * Shows leaderboard categories as a horizontal list on the dashboard. On resume it loads the
 * stored leaderboard and pulls a fresh one. Each Leaderboard event then rebuilds the list from the
 * event's categories, and a transparent overlay opens the leaderboard when tapped.
 */
package com.talvario.ixviria.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.LeaderboardRecyclerAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Leaderboard;

import com.squareup.otto.Subscribe;
import app.listeners.cards.LeaderboardTileClickListener;

import java.util.List;

public class LeaderboardCardManager extends DashboardCardManager {

    public static String TAG = "LeaderboardCardManager";
    public TextView leaderboardsTitle;

    public LeaderboardCardManager() {
        super(R.layout.leaderboards_layout);
    }

    @Override
    public View createView() {
        super.createView();
        // The click handler is set on the overlay, not on the list, so taps anywhere on the card
        // go to one listener.
        mCardView.findViewById(R.id.transparent_overlay).setOnClickListener(new LeaderboardTileClickListener(this));
         leaderboardsTitle = (TextView) mCardView.findViewById(R.id.leaderboard_title);
      leaderboardsTitle.setTypeface(leaderboardsTitle.getTypeface(), Typeface.BOLD);
        return mCardView;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        // The stored leaderboard is loaded first, then a fresh one is pulled with the card's
        // delay.
        mModel.getLeaderboardManager().loadLeaderboard();
        mModel.getLeaderboardManager().pullLeaderboard(mDelay, null);
    }

    @Subscribe
    public void onLeaderboardLoaded(Leaderboard leaderboard) {
        // Since && binds tighter than ||, a cached leaderboard is drawn even when isSuccess is
        // false, while null categories always stop drawing.
        if (!leaderboard.isCached() && !leaderboard.isSuccess || leaderboard.categories == null) {
            CLog.v(TAG, "onLeaderboardLoaded failure");
            return;
        }
        List<Leaderboard.Category> categoryList = leaderboard.categories;
        RecyclerView leaderboardList = (RecyclerView) mCardView.findViewById(R.id.dash_leaderboard_list);
        // Each event sets a new layout manager and a new adapter, replacing whatever the list
        // showed before.
        leaderboardList.setLayoutManager(new LinearLayoutManager(mActivity.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        leaderboardList.setAdapter(new LeaderboardRecyclerAdapter(categoryList, mActivity.getApplicationContext()));
    }
}
