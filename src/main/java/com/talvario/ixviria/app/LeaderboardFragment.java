/*
 * Shows one leaderboard category passed in the arguments under the key leaderboard. Its top users
 * go into an expandable list, and a fixed row shows the current user's rank, name, score,
 * description and distance. onActivityCreated reads the category and fills both views, and
 * onResume sets the action bar title from it, so the arguments must carry a category before the
 * fragment starts. The options menu offers share, shown only when the activity allows sharing, and
 * a jump to AddFriendFragment, hidden when the enableAddFriends resource is false.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.LeaderboardAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Leaderboard;

import com.common.resources.util.MessageBuilder;

public class LeaderboardFragment extends DwFragment {

    public static final String TAG = "LeaderboardFragment";

    /**
     * Read from the enableAddFriends resource in onActivityCreated and consulted by
     * onPrepareOptionsMenu.
     */
    private boolean mIsAddFriendsEnabled;
    private TextView mLeaderboardItemRank;
    private TextView mLeaderboardItemName;
    private TextView mLeaderboardItemScore;
    private TextView mLeaderboardItemDescription;
    private TextView mLeaderboardItemMiles;

    private ExpandableListView mLeaderboardView;
    private LeaderboardAdapter mLeaderboardAdapter;
    /**
     * Category read from the arguments; it also supplies the action bar title in onResume.
     */
    private Leaderboard.Category category;

    public static LeaderboardFragment newInstance() {
        LeaderboardFragment fragment = new LeaderboardFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle arguments = getArguments();
        // getArguments must be non-null and hold a Leaderboard.Category under the key leaderboard.
        category = (Leaderboard.Category) arguments.getSerializable("leaderboard");
        mIsAddFriendsEnabled = getResources().getBoolean(R.bool.enableAddFriends);
        CLog.v(TAG, MessageBuilder.create("isAddFriendsEnabled").append(mIsAddFriendsEnabled).toString());

        mLeaderboardView = (ExpandableListView) mFragmentView.findViewById(R.id.leaderboard);
        // A null hideUserExpansion lets rows expand; only an explicit true turns expansion off.
        boolean showExpansion = (category.hideUserExpansion == null) ? true : !category.hideUserExpansion;
        mLeaderboardAdapter = new LeaderboardAdapter(mActivity, mLeaderboardView, category.topUsers, showExpansion);
        mLeaderboardView.setAdapter(mLeaderboardAdapter);
        mLeaderboardItemRank = (TextView) mFragmentView.findViewById(R.id.leaderboardItemRank);
        mLeaderboardItemName = (TextView) mFragmentView.findViewById(R.id.leaderboardItemName);
        mLeaderboardItemScore = (TextView) mFragmentView.findViewById(R.id.leaderboardItemScore);
        mLeaderboardItemDescription = (TextView) mFragmentView.findViewById(R.id.leaderboardItemDescription);
        mLeaderboardItemMiles = (TextView) mFragmentView.findViewById(R.id.leaderboardItemMiles);

        // The user's own row is drawn in white text.
        mLeaderboardItemRank.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
        mLeaderboardItemName.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
        mLeaderboardItemScore.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
        mLeaderboardItemDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
        mLeaderboardItemMiles.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));

        // A category may come without a userRank; its rows then show the no-rank text.
        Leaderboard.UserRank userRank = category.userRank;

        // Rank and score fall back to the no-rank text when the user rank or the value is missing,
        // while the name is simply set to null.
        if (userRank != null && userRank.rank != null) {
            mLeaderboardItemRank.setText(userRank.rank + "");
        } else {
            mLeaderboardItemRank.setText(R.string.leaderboard_no_rank);
        }

        mLeaderboardItemName.setText(userRank != null ? userRank.name : null);

        if (userRank != null && userRank.score != null) {
            mLeaderboardItemScore.setText(userRank.score + "");
        } else {
            mLeaderboardItemScore.setText(R.string.leaderboard_no_rank);
        }

        // A missing description leaves the view's existing text.
        if (userRank != null && userRank.description != null) {
            mLeaderboardItemDescription.setText(userRank.description);
        }

        boolean isMilesPreferred = mActivity.isMilesPreferred();

        if (userRank != null && userRank.distance != null) {
            // Positive distances are converted and rounded; zero or negative ones show the
            // low-distance text in the preferred unit.
            if (userRank.distance > 0) {
                if (isMilesPreferred) {
                    // kilometers to miles
                    int roundedMiles = Math.round(userRank.distance * 0.621371F);
                    // Miles are rounded to nearest: 16 km times 0.621371 is 9.94, shown as 10.
                    mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_miles), roundedMiles));
                } else {
                    // Kilometers are rounded down to a multiple of ten: 27 becomes 2.7, floored to
                    // 2, times 10 gives 20, and anything under 10 shows as 0.
                    int roundedKm = (int) Math.floor(userRank.distance / 10f) * 10;
                    mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_kilometers), roundedKm));
                }
            } else {
                if (isMilesPreferred) {
                    mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_miles));
                } else {
                    mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_kilometers));
                }
            }
            mLeaderboardItemMiles.setVisibility(View.VISIBLE);
        } else {
            // Without a distance the row is hidden.
            mLeaderboardItemMiles.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_leaderboard;
        mTitleResId = R.string.menu_sub_leaderboard;
        mAnalyticsTitle = getString(R.string.analytics_leaderboard);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite_friends, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_share) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_action_leaderboard_share));
            // Title, URL and text for the share all come from marketing entries; the call then
            // falls through to super.
            mActivity.share(mMarketing.resolve("SHARE_TITLE_LEADERBOARD").text,
                    mMarketing.resolve("SHARE_URL").text, mMarketing.resolve("SHARE_TEXT_LEADERBOARD").text);
        } else if (itemId == R.id.menu_invite_friends) {
            // Opening AddFriendFragment consumes the event by returning true.
            mActivity.showFragment("AddFriendFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item;
        // The invite item is hidden only when the feature flag is off; otherwise it keeps its
        // inflated state.
        if (!mIsAddFriendsEnabled) {
            item = menu.findItem(R.id.menu_invite_friends);
            if (item != null) {
                item.setVisible(false);
            }
        }
        item = menu.findItem(R.id.menu_share);
        if (item != null) {
            item.setVisible(mActivity.isShareEnabled());
            // The share title is replaced with the marketing title only while sharing is enabled.
            if (mActivity.isShareEnabled()) {
                item.setTitle(mMarketing.resolve("SHARE_TITLE_LEADERBOARD").text);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // category is set in onActivityCreated, which runs before onResume.
        mActivity.setActionBarTitle(category.title);
    }
}
