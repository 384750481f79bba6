/*
 * Shows the user's standing on leaderboard categories that arrive over an Otto event bus. onResume
 * registers the inner Subscriber and asks the leaderboard manager to load and pull data, and
 * onPause unregisters it. When a Leaderboard event arrives with exactly one category, the screen
 * shows an expandable list of top users plus a header row with the user's own rank, score and
 * distance. With any other number of categories, it shows a list of rows with a ranking bar, and
 * tapping a row opens a LeaderboardFragment for that category. Confirming a friend deletion
 * records the removed user and skips rendering of the next leaderboard event.
 */
package com.talvario.ixviria.app;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.LeaderboardAdapter;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Leaderboard;
import com.talvario.sdk.util.Sp;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class VariableLeaderboardFragment extends DwFragment {
    public static final String TAG = "VariableLeaderboardFragment";
    /**
     * Categories from the last rendered Leaderboard event. showLeaderboard indexes into this list
     * by row position, so it must match the list the category adapter was built from.
     */
    private List<Leaderboard.Category> mLeaderboards;
    private ListView mVariableLeaderboardListview;
    private ExpandableListView mLeaderboardListview;
    private LeaderboardAdapter mLeaderboardAdapter;
    private VariableLeaderboardAdapter mAdapter;
    private Subscriber mSubscriber;
    /**
     * Set when a friend removal is confirmed. The next onLeaderboardLoaded call skips rendering
     * and clears it.
     */
    private boolean isDeleteFriendResponse = false;
    /**
     * Friends removed in this fragment. It stays null until the first confirmed deletion and is
     * handed to each new LeaderboardAdapter.
     */
    private ArrayList<Leaderboard.TopUser> deletedUsres;
    private RelativeLayout mLeaderboardContainer;
    private TextView mLeaderboardItemRank;
    private TextView mLeaderboardItemName;
    private TextView mLeaderboardItemScore;
    private TextView mLeaderboardItemDescription;
    private TextView mLeaderboardItemMiles;
    public View mHiddenLeaderboardsView;
    /**
     * Cleared in onActivityCreated when the profile's registration token is in the stored disable
     * list. Both the row click listener and the ranking bar touch listener check it before opening
     * a category.
     */
    private boolean mAllowLeaderboardOnClick = true;

    /**
     * Returns one shared static instance, created on the first call, so every later call gets the
     * same fragment object with its fields.
     */
    public static VariableLeaderboardFragment newInstance() {
        if (variableLeaderboardFragment == null) {
            variableLeaderboardFragment = new VariableLeaderboardFragment();
        }

        return variableLeaderboardFragment;
    }

    private static VariableLeaderboardFragment variableLeaderboardFragment;


    /** controlled by derived class **/
    public boolean canDisplayLeaderboards() {
        // When this returns false, onLeaderboardLoaded hides every list and the header container,
        // shows the hidden-leaderboards view and calls handleLeaderboardsHidden.
        CLog.v(TAG, "canDisplayLeaderboards");
        return true;
    }

    /**
     * Looks up the lists and containers in the inflated fragment view, which onLeaderboardLoaded
     * uses directly, and starts with an empty category list. It then turns off category navigation
     * if the stored comma-separated disable list contains the profile's regToken.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mVariableLeaderboardListview = (ListView) mFragmentView.findViewById(R.id.leaderboard_list);
        mLeaderboardListview = (ExpandableListView) mFragmentView.findViewById(R.id.leaderboard);
        mLeaderboardContainer = (RelativeLayout) mFragmentView.findViewById(R.id.leaderboard_fragment_container);
        mHiddenLeaderboardsView = mFragmentView.findViewById(R.id.leaderboards_hidden);
        mLeaderboards = new ArrayList<>();

        try {
            CoreProfile profile = mActivity.mProfile;
            if (profile != null) {
                String regToken = profile.regToken;

                // For example, a stored value "a,b" with regToken "b" splits into ["a","b"], and
                // the second entry matches. With no profile or no stored key, navigation stays
                // enabled.
                if (Sp.get().contains("disable_leaderboard_csv")) {
                    String lb_disables = Sp.get().getString("disable_leaderboard_csv", "");
                    String[] disables = lb_disables.split(",");
                    for(String token: disables) {
                        if (token.equals(regToken)) {
                            CLog.i(TAG, "Disallowing leaderboard details");
                            mAllowLeaderboardOnClick = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading the profile or preferences is only logged and does not stop
            // the fragment from starting.
            CLog.e(TAG, "Leaderboard Hack", e);
        }


    }

    /**
     * Sets the inherited layout, title and analytics title, and creates the Subscriber once so
     * that onResume and onPause register and unregister the same object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_variable_leaderboard;
        mTitleResId = R.string.menu_leaderboard;
        this.mAnalyticsTitle = getString(R.string.analytics_leaderboard);
        this.mSubscriber = new Subscriber();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // The invite item is added only when adding friends is enabled and the current
        // configuration is not a fleet user, in the case where fleet users are excluded.
        boolean enableAddFriends = getResources().getBoolean(R.bool.enableAddFriends);
        boolean disableAddFriendsForFleet = getResources().getBoolean(R.bool.disableAddFriendsForFleet);
        if (!enableAddFriends || (disableAddFriendsForFleet && getModel().getConfiguration().isFleetUser()))
            return;
        inflater.inflate(R.menu.menu_invite_friends, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the invite item added in onCreateOptionsMenu. Other items go to the base class.
        if (item.getItemId() == R.id.menu_invite_friends) {
            mActivity.showFragment("AddFriendFragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the same Subscriber registered in onResume, so bus events stop reaching the
        // fragment while it is paused.
        BusProvider.getInstance().unregister(mSubscriber);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when onCreateOptionsMenu skipped the invite menu. The tint is
        // applied only when the item exists and the flavor flag is set.
        MenuItem item = menu.findItem(R.id.menu_invite_friends);
        if (item != null && (getResources().getBoolean(R.bool.isVitalityFlavor))) {
            Drawable d = ContextCompat.getDrawable(mActivity, R.drawable.add_friend_icon_white);
            int color = ContextCompat.getColor(mActivity, R.color.pink_color);
            item.setIcon(CommonUtils.getTintedDrawable(mActivity, d, color));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration comes before the load and pull calls so that a Leaderboard event posted in
        // response can reach the Subscriber.
        BusProvider.getInstance().register(mSubscriber);
        mModel.getLeaderboardManager().loadLeaderboard();
        mModel.getLeaderboardManager().pullLeaderboard(Delay.OK, null);
    }

    /*
     *
     *
     * Listeners
     *
     *
     * */

    public class Subscriber {
        /**
         * Otto calls this for each Leaderboard posted on the bus while the Subscriber is
         * registered. Only successful or cached results are drawn, and nothing is drawn for the
         * first event after a confirmed deletion. In every case the deletion flag is cleared at
         * the end.
         */
        @Subscribe
        public void onLeaderboardLoaded(Leaderboard leaderboard) {
            if (!isDeleteFriendResponse && (leaderboard.isSuccess || leaderboard.isCached())) {
                if (!canDisplayLeaderboards()) {
                    mVariableLeaderboardListview.setVisibility(View.GONE);
                    mLeaderboardListview.setVisibility(View.GONE);
                    mLeaderboardContainer.setVisibility(View.GONE);
                    mHiddenLeaderboardsView.setVisibility(View.VISIBLE);
                    handleLeaderboardsHidden();
                    return;
                } else {
                    mHiddenLeaderboardsView.setVisibility(View.GONE);
                    mVariableLeaderboardListview.setVisibility(View.VISIBLE);
                    mLeaderboardListview.setVisibility(View.VISIBLE);
                    mLeaderboardContainer.setVisibility(View.VISIBLE);
                }

                // A null category list fails the size check, so it takes the multi-category
                // branch: the header is hidden and the previous list adapter stays in place.
                mLeaderboards = leaderboard.categories;
                boolean isMultiLeaderboard = false;
                // leaderboards can only be visualized on an expandable list if there's one category
                if (mLeaderboards != null && mLeaderboards.size() == 1) {
                    mLeaderboardContainer.setVisibility(View.VISIBLE);
                    Leaderboard.Category leaderboard1 = mLeaderboards.get(0);

                    // Friend deletion is turned off for a category whose title contains "Team vs
                    // Team". Any other single category allows it.
                    boolean enabledDeletion = !leaderboard1.title.contains("Team vs Team");
                    mLeaderboardAdapter = new LeaderboardAdapter(mActivity, mLeaderboardListview, leaderboard1.topUsers, enabledDeletion);
                    // Hands the users removed earlier in this fragment to the freshly built
                    // adapter.
                    mLeaderboardAdapter.checkDeletedUsers(deletedUsres);
                    mLeaderboardListview.setAdapter(mLeaderboardAdapter);
                    // The header row showing the user's own standing is looked up in the fragment
                    // view, and its texts are set to white each time a single category is
                    // rendered.
                    mLeaderboardItemRank= (TextView) mFragmentView.findViewById(R.id.leaderboardItemRank);
                    mLeaderboardItemName = (TextView) mFragmentView.findViewById(R.id.leaderboardItemName);
                    mLeaderboardItemScore = (TextView) mFragmentView.findViewById(R.id.leaderboardItemScore);
                    mLeaderboardItemDescription = (TextView) mFragmentView.findViewById(R.id.leaderboardItemDescription);
                    mLeaderboardItemMiles = (TextView) mFragmentView.findViewById(R.id.leaderboardItemMiles);

                    mLeaderboardItemRank.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
                    mLeaderboardItemName.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
                    mLeaderboardItemScore.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
                    mLeaderboardItemDescription.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));
                    mLeaderboardItemMiles.setTextColor(ContextCompat.getColor(mActivity, R.color.app_white));

                    Leaderboard.UserRank userRank = leaderboard1.userRank;
                    // A missing rank or score shows the no-rank text instead. The description is
                    // set only when present; otherwise the view keeps whatever text it already
                    // had.
                    if (userRank != null && userRank.rank != null) {
                        mLeaderboardItemRank.setText("" + userRank.rank);
                    } else {
                        mLeaderboardItemRank.setText(R.string.leaderboard_no_rank);
                    }
                    mLeaderboardItemName.setText(userRank != null ? userRank.name : null);
                    if (userRank != null && userRank.score != null) {
                        mLeaderboardItemScore.setText("" + userRank.score);
                    } else {
                        mLeaderboardItemScore.setText(R.string.leaderboard_no_rank);
                    }
                    if (userRank != null && userRank.description != null) {
                        mLeaderboardItemDescription.setText(userRank.description);
                    }

                    boolean isMiles = mActivity.isMilesPreferred();

                    // The distance is treated as kilometres. A positive value is converted and
                    // rounded to miles, so 37 km gives round(22.99) = 23. In kilometres it is
                    // floored to a multiple of ten, so 37 gives 30. A value of zero or less shows
                    // the low-distance text, and a null distance hides the row.
                    if (userRank != null && userRank.distance != null) {
                        if (userRank.distance > 0) {
                            if (isMiles) {
                                int miles = Math.round(userRank.distance * 0.621371f); // km to miles
                                mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_miles), miles));
                            } else {
                                int kilometers = ((int) Math.floor(userRank.distance / 10f)) * 10;
                                mLeaderboardItemMiles.setText(String.format(getString(R.string.leaderboard_item_kilometers), kilometers));
                            }
                        } else {
                            if (isMiles) {
                                mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_miles));
                            } else {
                                mLeaderboardItemMiles.setText(getString(R.string.leaderboard_item_low_kilometers));
                            }
                        }
                        mLeaderboardItemMiles.setVisibility(View.VISIBLE);
                    } else {
                        mLeaderboardItemMiles.setVisibility(View.GONE);
                    }
                } else {
                    // Used for zero, several or null categories. The header is hidden, and tapping
                    // a row opens that category only when navigation is allowed.
                    isMultiLeaderboard = true;
                    mLeaderboardContainer.setVisibility(View.GONE);
                    mVariableLeaderboardListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mAllowLeaderboardOnClick) {
                                showLeaderboard(position);
                            }
                        }
                    });
                }

                // The category list adapter is built in both cases. The single-category flag
                // passed here makes its rows lose their background and ignore taps.
                if (mLeaderboards != null) {
                    mAdapter = new VariableLeaderboardAdapter(mActivity, R.layout.variable_leaderboard_item, mLeaderboards, isMultiLeaderboard);
                    mVariableLeaderboardListview.setAdapter(mAdapter);
                }
            }

            // The flag is cleared even when the event was skipped, so each confirmed deletion
            // suppresses exactly one event.
            isDeleteFriendResponse = false;
        }

        @Subscribe
        public void deleteFriend(final Leaderboard.TopUser friend) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
            alertDialogBuilder.setTitle(getString(R.string.delete_friend_title));
            String message = getString(R.string.delete_friend_message, friend.name);

            // set dialog message
            alertDialogBuilder
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.delete_friend_positive_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Confirming sets the skip flag, sends the removal through the
                                    // friend manager, removes the friend from the current
                                    // LeaderboardAdapter, and remembers the friend for later
                                    // adapters.
                                    isDeleteFriendResponse = true;
                                    mModel.getFriendManager().pushRemoveFriend(friend.friendId, null);
                                    mLeaderboardAdapter.deleteFriend(friend);

                                    if (deletedUsres == null) {
                                        deletedUsres = new ArrayList<Leaderboard.TopUser>();
                                    }
                                    deletedUsres.add(friend);
                                }
                            })
                    .setNegativeButton(getString(R.string.delete_friend_negative_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancelling only closes the dialog. Nothing is sent or
                                    // recorded.
                                    dialog.dismiss();
                                }
                            });


            AlertDialog firstScoreDialog = alertDialogBuilder.create();
            firstScoreDialog.show();
        }
    }

    /** allows derived class to make adjustments to layout **/
    public void handleLeaderboardsHidden() {

    }

    /*
     *
     *
     * Adapter
     *
     *
     * */


    public class VariableLeaderboardAdapter extends ArrayAdapter {
        /**
         * Keeps its own reference to the list given to ArrayAdapter, so getView can read typed
         * categories by position.
         */
        private Context context;
        private List<Leaderboard.Category> leaderboards;
        private boolean isMultiLeaderboard;

        public VariableLeaderboardAdapter(Context context, int layoutResourceId, List<Leaderboard.Category> leaderboards, boolean isMultiLeaderboard) {
            super(context, layoutResourceId, leaderboards);
            this.context = context;
            this.leaderboards = leaderboards;
            this.isMultiLeaderboard = isMultiLeaderboard;
        }

        /**
         * Builds the touch listener for one row's ranking bar. The down position is stored, and on
         * release a move of at most 200 on both axes counts as a tap. A tap opens the category
         * only for multi-category lists with navigation allowed. Returning true consumes every
         * event, so the user cannot drag the SeekBar.
         */
        public View.OnTouchListener getTouchListener(final int pos, final boolean isMultiLeaderboard) {
            return new View.OnTouchListener() {
                private float startX;
                private float startY;
                private int CLICK_ACTION_THRESHHOLD = 200;

                // For example, down at (10, 10) and up at (150, 300) gives differences of 140 and
                // 290. The y difference is over 200, so this is not a tap.
                private boolean isAClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isMultiLeaderboard && isAClick(startX, endX, startY, endY) && mAllowLeaderboardOnClick) {
                                showLeaderboard(pos);
                            }
                            break;
                    }
                    return true;
                }
            };
        }

        /**
         * Reuses a recycled row and the LeaderboardHolder kept in its tag. A new or untagged row
         * has its child views looked up once and stored in the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Leaderboard.Category leaderboard = leaderboards.get(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.variable_leaderboard_item, parent, false);
            }

            LeaderboardHolder holder;
            if (convertView != null && convertView.getTag() != null) {
                holder = (LeaderboardHolder) convertView.getTag();
            } else {
                holder = new LeaderboardHolder();
                holder.leaderboardIcon = (ImageView) convertView.findViewById(R.id.leaderboard_icon);
                holder.leaderboardName = (TextView) convertView.findViewById(R.id.leaderboard_name);
                holder.userRanking = (TextView) convertView.findViewById(R.id.user_ranking);
                holder.seekBar = (SeekBar) convertView.findViewById(R.id.leaderboard_progress);
                holder.variableLeaderboardItem = (RelativeLayout) convertView.findViewById(R.id.variable_leaderboard_item);
                convertView.setTag(holder);
            }

            // Rows of a single-category list get their background resource cleared.
            if (!isMultiLeaderboard) {
                holder.variableLeaderboardItem.setBackgroundResource(0);
            }

            holder.leaderboardName.setText(leaderboard.title);
            holder.leaderboardName.setTypeface(holder.leaderboardName.getTypeface(), Typeface.BOLD);
            int userRanking;
            Leaderboard.UserRank userRank = leaderboard.userRank;
            // A null rank or a rank of "0" counts as unranked, which shows the not-ranked text and
            // an empty bar. Otherwise the rank string is parsed as an int, and count falls back to
            // 1 when null.
            if (userRank != null && userRank.rank != null &&  !userRank.rank.equals("0")) {
                int progressValue;
                int count = 1;
                if (leaderboard.count != null) {
                    count = leaderboard.count;
                }

                userRanking = Integer.parseInt(leaderboard.userRank.rank);
                if (leaderboard.displayCount != null && leaderboard.displayCount) {
                    holder.userRanking.setText(String.format(getString(R.string.leaderboard_ranking), userRanking, count));
                } else {
                    holder.userRanking.setText(String.format(getString(R.string.leaderboard_ranking_no_total), userRanking));
                }

                // Rank 1 fills the bar. Otherwise progress is the share of entries below the user:
                // count 50 and rank 10 give round(40 / 50 * 100) = 80.
                if (userRanking == 1) {
                    progressValue = 100;
                } else {
                    progressValue = Math.round(((float) (count - userRanking) / (float) count) * 100);
                }
                holder.seekBar.setProgress(progressValue);
            } else {
                holder.userRanking.setText(getString(R.string.leaderboard_not_ranked));
                holder.seekBar.setProgress(0);
            }

            // A new listener is set on each bind, so it carries this row's current position and
            // list mode.
            holder.seekBar.setOnTouchListener(getTouchListener(position, isMultiLeaderboard));
            return convertView;
        }

    }

    /**
     * Holds a row's child views in the row's tag, so getView does not search for them again when
     * the row is reused. The private constructor means only code in this file creates holders.
     */
    public static class LeaderboardHolder {
        public ImageView leaderboardIcon;
        public TextView leaderboardName;
        public TextView userRanking;
        public SeekBar seekBar;
        public RelativeLayout variableLeaderboardItem;

        private LeaderboardHolder() {}
    }

    /**
     * Opens LeaderboardFragment with the chosen category stored as a Serializable under
     * "leaderboard". The position must be a valid index into mLeaderboards, the list the category
     * adapter is built from.
     */
    public void showLeaderboard(int position) {
        Bundle bundle = new Bundle();
        Leaderboard.Category category = mLeaderboards.get(position);
        bundle.putSerializable("leaderboard", category);
        mActivity.showFragment("LeaderboardFragment", bundle);
    }
}
