/*
 * Feeds an ExpandableListView with one group row per TopUser, showing rank, name, score,
 * description and distance, inside a swipe layout that holds a delete control. When built as
 * expandable, each group has exactly one child row, showing the same user's photo, up to four
 * badges and username. onGroupExpanded and onGroupCollapsed keep a set of expanded users, and
 * getGroupView reads that set to tint expanded rows. Row views are recycled through holders kept
 * in view tags. checkDeletedUsers and deleteFriend edit the shared list and then call
 * notifyDataSetChanged.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.MarketingMaterialsManager;
import com.talvario.ixviria.widgets.BadgeDialog;
import com.talvario.ixviria.widgets.RoundedImageView;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.Leaderboard.TopUser;
import com.daimajia.swipe.SwipeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LeaderboardAdapter extends BaseExpandableListAdapter {

    /**
     * Used as the fragment tag when the badge dialog is shown.
     */
    public static String TAG = LeaderboardAdapter.class.getSimpleName();
    /**
     * Decides the child count and whether expand and collapse events update expandedUsers.
     */
    private boolean areElementsExpandable;
    private DwApp mApp;

    private ExpandableListView mListView;
    /**
     * This is the caller's list, edited in place by the removal methods. Group positions are
     * indexes into it.
     */
    private List<TopUser> topUsers;
    /**
     * Membership uses TopUser's equals and hashCode, so the highlight follows the user object, not
     * the row index.
     */
    private HashSet<TopUser> expandedUsers;
    private boolean mIsAddFriendsEnabled;
    private boolean mIsPhotoEnabled;

    public LeaderboardAdapter(DwApp ctx, ExpandableListView listView, List<TopUser> users, boolean areElementsExpandable) {
        mApp = ctx;
        mListView = listView;
        topUsers = users;
        this.areElementsExpandable = areElementsExpandable;
        expandedUsers = new HashSet<>();

        // Read once here. The badge flag, by contrast, is read on every child bind.
        mIsPhotoEnabled = mApp.getResources().getBoolean(R.bool.isProfilePictureEnabled);
    }

    /**
     * @param list checks and removes deleted users from the leaderboard list
     */
    public void checkDeletedUsers(ArrayList<TopUser> list) {
        // A null list skips the removal, but the view is still told to refresh. removeAll drops
        // every element equal to any entry of the given list.
        if(list != null) {
            topUsers.removeAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * @param topUser deletes top user from the leaderboard
     */
    public void deleteFriend(TopUser topUser) {
        // Removes the first element equal to topUser. Group positions after it shift down by one.
        topUsers.remove(topUser);
        notifyDataSetChanged();
    }

    /**
     * Shows the badge at index which, or a placeholder when the list is null, too short or holds
     * null at that index. For example, with two badges, slots 2 and 3 get the placeholder.
     */
    public void fillBadge(int which, List<Badge> badges, ImageView badgeView) {
        if (badges == null || badges.size() <=which || badges.get(which) == null) {
            Glide.with(mApp)
                    .load(R.drawable.achievement_no_data)
                    .into(badgeView);
            // Clears any click listener left on a recycled view, so tapping a placeholder does not
            // open an earlier badge's dialog.
            badgeView.setOnClickListener(null);
        } else {
            final Badge badge = badges.get(which);
            // Runs on the badge before its URL and texts are read below.
            MarketingMaterialsManager.get(mApp).fill(badge);
            ((RequestBuilder) Glide.with(mApp)
                    .load(badge.achievedUrl)
                    .fitCenter())
                    .into(badgeView);
            badgeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On tap, shows the badge's title, text, image URL and summary in a
                    // BadgeDialog. It also posts the dialog fragment on the event bus for any
                    // subscriber.
                    FragmentManager manager = mApp.getSupportFragmentManager();
                    DialogFragment dialogFragment = BadgeDialog.newInstance(badge.title, badge.text, badge.achievedUrl, badge.summary, true, mApp.getApplicationContext(), mApp.getModel(), false);
                    dialogFragment.show(manager, TAG);
                    BusProvider.getInstance().post(dialogFragment);
                }
            });
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // There is one child per group, so the child is the group's own user and childPosition is
        // not used.
        TopUser child = topUsers.get(groupPosition);
        LayoutInflater mInflater = (LayoutInflater) mApp.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        FriendChildHolder childHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.leaderboard_child_item, parent, false);
        }

        // A freshly inflated view has no tag, so the holder is built once per view; a recycled
        // view brings its holder back.
        if (convertView.getTag() != null)
            childHolder = (FriendChildHolder) convertView.getTag();
        else {
            childHolder = new FriendChildHolder();
            childHolder.photo = (RoundedImageView) convertView.findViewById(R.id.leaderboardItemPhoto);
            childHolder.username = (TextView) convertView.findViewById(R.id.leaderboardItemUsername);
            childHolder.badge0 = (ImageView) convertView.findViewById(R.id.leaderboardItemBadge0);
            childHolder.badge1 = (ImageView) convertView.findViewById(R.id.leaderboardItemBadge1);
            childHolder.badge2 = (ImageView) convertView.findViewById(R.id.leaderboardItemBadge2);
            childHolder.badge3 = (ImageView) convertView.findViewById(R.id.leaderboardItemBadge3);
            childHolder.achievementsContainer = (LinearLayout) convertView.findViewById(R.id.lin_achievements_container);
            convertView.setTag(childHolder);
        }

        // Photo
        if (mIsPhotoEnabled) {
            if (child.photoUrl != null) {
                ((RequestBuilder) Glide.with(mApp)
                    .load(child.photoUrl)
                    .placeholder(R.drawable.photo_default))
                    .into(childHolder.photo);
            } else {
                // Loading the default drawable through Glide also replaces any request still
                // pending for an earlier user's photo on this recycled view.
                Glide.with(mApp)
                    .load(R.drawable.photo_default)
                    .into(childHolder.photo);
            }
            childHolder.photo.setVisibility(View.VISIBLE);
        } else
            childHolder.photo.setVisibility(View.GONE);

        //Badges
        if (mApp.getResources().getBoolean(R.bool.enableBadges)) {
            // Four fixed slots, indexes 0 to 3; badges beyond the fourth are not shown.
            fillBadge(0, child.badges, childHolder.badge0);
            fillBadge(1, child.badges, childHolder.badge1);
            fillBadge(2, child.badges, childHolder.badge2);
            fillBadge(3, child.badges, childHolder.badge3);
        } else
            childHolder.achievementsContainer.setVisibility(View.GONE);

        // Username
        childHolder.username.setText(child.name);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (areElementsExpandable) {
            return 1;
        } else
            return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        return topUsers.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Final so that the delete listener below can capture this row's user.
        final TopUser user = topUsers.get(groupPosition);
        LayoutInflater mInflater = (LayoutInflater) mApp.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        FriendHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.leaderboard_item, parent, false);
        }

        if (convertView.getTag() != null)
            holder = (FriendHolder) convertView.getTag();
        else {
            holder = new FriendHolder();
            holder.rank = (TextView) convertView.findViewById(R.id.leaderboardItemRank);
            holder.name = (TextView) convertView.findViewById(R.id.leaderboardItemName);
            holder.score = (TextView) convertView.findViewById(R.id.leaderboardItemScore);
            holder.info = (TextView) convertView.findViewById(R.id.leaderboardItemDescription);
            holder.miles = (TextView) convertView.findViewById(R.id.leaderboardItemMiles);
            holder.deleteFriend = (FrameLayout) convertView.findViewById(R.id.deleteFriend);
            holder.leaderboardLayout = (SwipeLayout) convertView.findViewById(R.id.leaderboard_layout);
            convertView.setTag(holder);
        }

        // Set highlight if the item is expanded
        if (expandedUsers.contains(user))
            convertView.setBackgroundColor(ContextCompat.getColor(mApp, R.color.light_gray_4));
        else
            convertView.setBackgroundColor(ContextCompat.getColor(mApp, R.color.leaderboard_row_bg));

        // The current user's row (isYou non-null) uses the highlighted color for every text,
        // including distance, and a bold rank, name and score. Other rows use the body color, with
        // the separate mileage color for distance.
        int color_text = ContextCompat.getColor(mApp, R.color.body_text);
        int color_score = ContextCompat.getColor(mApp, R.color.highlighted_text);
        int color_miles = ContextCompat.getColor(mApp, R.color.mileage_text);

        if (user.isYou != null) {
            color_text = color_score;
        }

        holder.rank.setTextColor(color_text);
        holder.name.setTextColor(color_text);
        holder.score.setTextColor(color_text);
        holder.info.setTextColor(color_text);
        holder.miles.setTextColor(user.isYou == null ? color_miles : color_score);

        int isBold = user.isYou != null ? Typeface.BOLD : Typeface.NORMAL;

        holder.rank.setTypeface(null, isBold);
        holder.name.setTypeface(null, isBold);
        holder.score.setTypeface(null, isBold);

        // deleting friend functionality
        holder.deleteFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts the row's TopUser on the event bus. The listener is replaced on every
                // bind, so a recycled row never posts a previous user.
                BusProvider.getInstance().post(user);
            }
        });

        // Disable swiping for the current user's own row
        if (user.isYou != null) {
            // Both states are set explicitly, so a recycled row from the current user doesn't
            // leave swiping disabled for someone else.
            holder.leaderboardLayout.setSwipeEnabled(false);
        } else {
            holder.leaderboardLayout.setSwipeEnabled(true);
        }

        // A missing rank and a missing score both show the no-rank text.
        if (user.rank != null)
            holder.rank.setText("" + user.rank);
        else
            holder.rank.setText(R.string.leaderboard_no_rank);

        holder.name.setText(user.name);

        if (user.score != null) {
            if (user.score.equals("100"))
                holder.score.setText("100");
            else
                holder.score.setText("" + user.score);
        } else
            holder.score.setText(R.string.leaderboard_no_rank);

        boolean isPreferredMiles = mApp.isMilesPreferred();

        // A zero or negative distance shows the low-distance text in the preferred unit. A null
        // distance hides the field.
        if (user.distance != null) {
            if (user.distance > 0.0f)
                if (isPreferredMiles) {
                    // The distance is treated as kilometres, converted with the kilometre-to-mile
                    // factor and rounded to the nearest whole number. For example, 16.0 becomes
                    // 9.94 and is shown as 10.
                    int miles = Math.round(user.distance * 0.621371f);
                    holder.miles.setText(String.format(mApp.getString(R.string.leaderboard_item_miles), miles));
                } else {
                    // Kilometres are rounded down to a multiple of ten. For example, 57.9 gives
                    // floor(5.79) = 5 and is shown as 50; anything under 10 shows 0.
                    int kilometres = ((int) Math.floor(user.distance / 10)) * 10;
                    holder.miles.setText(String.format(mApp.getString(R.string.leaderboard_item_kilometers), kilometres));
                }
            else
                if(isPreferredMiles)
                    holder.miles.setText(mApp.getString(R.string.leaderboard_item_low_miles));
                else
                    holder.miles.setText(mApp.getString(R.string.leaderboard_item_low_kilometers));
            holder.miles.setVisibility(View.VISIBLE);
        } else {
            holder.miles.setVisibility(View.GONE);
        }

        if (user.description != null) {
            holder.info.setText(user.description);
        } else {
            // Cleared rather than left alone, so a recycled row doesn't keep the previous user's
            // description.
            holder.info.setText("");
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are group positions, which shift when users are removed, so they are reported as
        // unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // A non-expandable list never records an expansion, so no row gets the expanded tint.
        if (!areElementsExpandable)
            return;
        expandedUsers.remove(topUsers.get(groupPosition));
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        if (!areElementsExpandable)
            return;
        // Adding the user object, not the index, keeps the tint on the right user after earlier
        // rows are removed.
        expandedUsers.add(topUsers.get(groupPosition));
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }

    /**
     * View lookups for one group row, cached in that row's tag.
     */
    public static class FriendHolder {
        public TextView rank;
        public TextView name;
        public TextView score;
        public TextView info;
        public TextView miles;
        public TextView state;
        public FrameLayout deleteFriend;
        public SwipeLayout leaderboardLayout;
    }

    /**
     * View lookups for one child row, cached in that row's tag.
     */
    public static class FriendChildHolder {
        public RoundedImageView photo;
        public TextView username;
        public ImageView badge0;
        public ImageView badge1;
        public ImageView badge2;
        public ImageView badge3;
        public LinearLayout achievementsContainer;
    }
}
