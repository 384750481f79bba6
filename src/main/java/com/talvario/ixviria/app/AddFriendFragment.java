/*
 * Lets the user look up another user by username and send a friend invite. Each edit in the search
 * view shows the spinner and restarts a 1000 ms delay. When the delay runs out, userStoppedTyping
 * either clears the list for an empty query or asks the friend manager to validate the name. The
 * answer arrives as a SearchUsernameResponse event, which refills the usernames list behind
 * AddFriendAdapter. Friends delivered to onFriendsLoaded let each row show whether the user is
 * already a friend, and the row's add button sends the invite and updates that row from the
 * callback.
 */
package com.talvario.ixviria.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.sdk.types.AppFriend;
import com.talvario.sdk.types.AppFriends;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.SearchUsernameResponse;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class AddFriendFragment extends DwFragment {

    public static final String TAG = AddFriendFragment.class.getSimpleName();
    /**
     * Delay in milliseconds between the last search edit and the username lookup.
     */
    private final long DELAY = 1000;
    private AddFriendAdapter mAdapter;
    private TextView mAddFriendEmptyMessage;
    private ListView mAddFriendListView;
    private ProgressBar mProgressBar;
    private Timer timer = new Timer();
    /**
     * Set only by onFriendsLoaded and read by AddFriendAdapter.contains; it is null until the
     * first successful or cached result arrives.
     */
    private List<AppFriend> friends;
    /**
     * Latest query text, written on every edit and read later by userStoppedTyping and
     * onSearchUsernameResponse, so both see the newest query rather than the one that scheduled
     * them.
     */
    private String searchString;
    /**
     * ArrayAdapter keeps this exact list as its backing list, so its clear and addAll change it,
     * and getView reads rows from it.
     */
    private List<String> usernames;

    public static AddFriendFragment newInstance() {
        return new AddFriendFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mAnalyticsTitle is already set here because onCreate runs before onActivityCreated.
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                getString(R.string.open_invite_usermatch));

        mAddFriendEmptyMessage = mFragmentView.findViewById(R.id.add_friend_empty_message);
        mAddFriendListView = mFragmentView.findViewById(R.id.add_friend_listview);
        mProgressBar = mFragmentView.findViewById(R.id.progress_bar);
        usernames = new ArrayList<>();
        mAdapter = new AddFriendAdapter(getContext(), R.layout.username_item, usernames);
        mAddFriendListView.setAdapter(mAdapter);

        if (getResources().getBoolean(R.bool.isVitalityFlavor)) {
            TextView tv = mFragmentView.findViewById(R.id.add_by_username);
            tv.setTextColor(ContextCompat.getColor(mActivity, R.color.pink_color));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_add_friend;
        mTitleResId = R.string.menu_add_friends;
        mAnalyticsTitle = getString(R.string.analytics_leaderboard_usermatch);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
    }

    /**
     * A result that failed and is not cached leaves the previous friends list in place, and that
     * list may still be null.
     */
    @Subscribe
    public void onFriendsLoaded(AppFriends appFriends) {
        if (appFriends.isSuccess || appFriends.isCached()) {
            this.friends = appFriends.friends;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            final SearchView searchView = (SearchView) searchItem.getActionView();

            searchView.setQueryHint(getString(R.string.friend_search_hint));
            EditText searchSrcTextView = searchView.findViewById(R.id.search_src_text);

            if (getResources().getBoolean(R.bool.isVitalityFlavor)) {
                searchSrcTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.pink_color));
                searchSrcTextView.setHintTextColor(ContextCompat.getColor(mActivity, R.color.pink_color));

                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_search_white_24dp);
                drawable = CommonUtils.getTintedDrawable(mActivity, drawable, ContextCompat.getColor(mActivity, R.color.pink_color));
                searchItem.setIcon(drawable);
            } else {
                searchSrcTextView.setTextColor(Color.WHITE);
                searchSrcTextView.setHintTextColor(Color.WHITE);
            }

            // setIconified(false) opens the search field at once instead of showing only the icon,
            // and requestFocus puts the cursor in it.
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocus();
            // The Handler is bound to the current thread's looper, so userStoppedTyping runs on
            // the UI thread and may touch views.
            final Handler mHandler = new Handler();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {

                    // Returning true consumes the submit; only the delayed runnable started by
                    // text changes runs a lookup.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String string) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mAddFriendListView.setVisibility(View.GONE);
                    // Removing the pending run before posting again keeps only the last edit's
                    // run: typing "bob" quickly posts three times, but userStoppedTyping runs
                    // once, 1000 ms after the final "b".
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(userStoppedTyping,DELAY);

                    if (!string.isEmpty()) {
                        mAddFriendEmptyMessage.setVisibility(View.GONE);
                    }
                    else {
                        mAddFriendEmptyMessage.setVisibility(View.VISIBLE);
                    }

                    // This is stored after the post, but the runnable reads it only when it fires,
                    // so it still sees this value.
                    searchString = string;
                    return true;
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // friends is filled only by onFriendsLoaded events, never directly by these calls.
        mModel.getFriendManager().loadFriends();
        mModel.getFriendManager().pullFriends(Delay.OK, null);
    }

    @Subscribe
    public void onSearchUsernameResponse(SearchUsernameResponse response) {
        // The spinner is hidden and the list shown even when the lookup failed, and a failed
        // response leaves the earlier rows unchanged.
        mProgressBar.setVisibility(View.GONE);
        mAddFriendListView.setVisibility(View.VISIBLE);
        if (response.isSuccess) {
            List<String> items = new ArrayList<>();
            // Keeps only the leading run of names that equal the query ignoring case and stops at
            // the first other name: for the query "bob" and the names ["Bob", "bobby", "BOB"], the
            // rows are just ["Bob"].
            for (String item : response.usernames) {
                if (item.toLowerCase().equals(searchString.toLowerCase())) {
                    items.add(item);
                }
                else {
                    break;
                }
            }
            // With no match, the typed text becomes the single row and adding is turned off, so
            // its add button stays hidden.
            if (items.isEmpty()) {
                items.add(searchString);
                mAdapter.setIsAddValid(false);
            }
            else {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_usermatch_matched));
                mAdapter.setIsAddValid(true);
            }
            // The flag is set before the list is replaced and notifyDataSetChanged runs, so every
            // redrawn row uses the new flag.
            mAdapter.clear();
            mAdapter.addAll(items);
            mAdapter.notifyDataSetChanged();
        }
    }

    public Runnable userStoppedTyping = new Runnable() {
        public void run() {
            // An empty query sends no request, so the rows are cleared and the spinner hidden
            // here, since no response will arrive to do it.
            if (searchString.isEmpty()) {
                mAdapter.clear();
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
                return;
            }
            mModel.getFriendManager().validateUsername(searchString, null);
        }
    };

    /**
     * Adapter over the shared usernames list that draws one row per name, with an add button or a
     * status label chosen from isAddValid and the friends list.
     */
    public class AddFriendAdapter extends ArrayAdapter {

        public Holder holder;
        /**
         * True when the rows are usernames confirmed by the lookup and may be invited; false when
         * the single row is only the unmatched query.
         */
        public boolean isAddValid;
        public final LayoutInflater mInflater;
        public List<String> usernames;

        public AddFriendAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            this.usernames = objects;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Exact, case-sensitive comparison by name. Returns false while friends has not been
         * loaded.
         */
        public boolean contains(String item) {
            if (friends == null) {
                return false;
            }
            for (AppFriend friend : friends) {
                if (item.equals(friend.name)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            String username = usernames.get(position);

            final Holder holder;
            // A recycled row without a Holder tag is inflated fresh; otherwise its cached views
            // are reused.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.username_item, parent, false);
                holder = new Holder();
                holder.usernameView = convertView.findViewById(R.id.username);
                holder.addButton = convertView.findViewById(R.id.add_friend_button);
                holder.progressBar = convertView.findViewById(R.id.progress_bar);
                holder.addedView = convertView.findViewById(R.id.user_added_text);
                convertView.setTag(holder);
            }
            else {
                holder = (Holder) convertView.getTag();
            }

            // These are reset because a recycled row may still show the spinner or label from the
            // name it displayed before.
            holder.progressBar.setVisibility(View.GONE);
            holder.addedView.setVisibility(View.GONE);

            if (isAddValid) {
                // Checks this row's username as returned by the server, so the typed letter case
                // does not matter.
                if (contains(username)) {
                    holder.addButton.setVisibility(View.GONE);
                    holder.addedView.setVisibility(View.VISIBLE);
                    holder.addedView.setText(R.string.already_friends);
                }
                else {
                    // The label gets the added text but stays hidden until an invite from this row
                    // succeeds.
                    holder.addedView.setText(R.string.added_friend);
                    holder.addButton.setVisibility(View.VISIBLE);
                }
            }
            else {
                holder.addButton.setVisibility(View.GONE);
            }

            holder.usernameView.setText(username);

            // The listener is replaced on each bind, so a click always invites this row's current
            // username and updates this row's holder.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_send_friend_request));
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // The invitee is named by username, and on the callback the spinner is hidden
                    // and either the added label replaces the button or a failure toast is shown.
                    mModel.getFriendManager().pushInvite(
                            new InviteFriendRequest(
                                    InviteFriendRequest.getInviteeByUsername(username)),
                                new NetworkCallback<InviteFriendsResponse>() {
                                    @Override
                                    public void post(InviteFriendsResponse result) {
                                        holder.progressBar.setVisibility(View.GONE);
                                        if (result.isSuccess) {
                                            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_send_friend_request_success));
                                            holder.addedView.setVisibility(View.VISIBLE);
                                            holder.addButton.setVisibility(View.GONE);
                                        }
                                        else {
                                            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_send_friend_request_fail));
                                            Toast.makeText(getActivity(), R.string.add_friend_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                }
            });

            return convertView;
        }

        public void setIsAddValid(boolean isAddValid) {
            this.isAddValid = isAddValid;
        }

        /**
         * Caches a row's views in the row's tag so getView avoids repeating findViewById for
         * reused rows.
         */
        public class Holder {
            public ImageView addButton;
            public TextView addedView;
            public ProgressBar progressBar;
            public TextView usernameView;
        }
    }
}
