package com.talvario.ixviria.app;

import android.content.Context;

import com.talvario.ixviria.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves the page named by a deep link ("ixviria://open?page=leaderboard") or by a push
 * message's target view to the fragment tag that shows it. Page names are matched in lower case;
 * names starting with TARGET_VIEW_ are marketing target views, shown by showTargetView.
 */
public class DeepLinkHandler {
    private static final String TARGET_VIEW_PREFIX = "TARGET_VIEW_";

    private final Map<String, String> mTags = new HashMap<>();

    public DeepLinkHandler(Context context) {
        // every tab answers to its own tag
        for (String tabTag : context.getResources().getStringArray(R.array.tab_fragment_tags)) {
            add(tabTag, tabTag);
        }
        add("dashboard", "DashboardFragment");
        add("trips", TripListFragment.TAG);
        add("leaderboard", "VariableLeaderboardFragment");
        add("profile", "ProfileFragment");
        add("editprofile", "EditProfileFragment");
        add("settings", "SettingsFragment");
        add("fbconnect", "SettingsFragment");
        add("help", "HelpFragment");
        add("faq", "FaqFragment");
        add("invitefriends", "InviteFriendsFragment");
        add("addfriend", "AddFriendFragment");
        add("rewards", "RewardsFragment");
        add("more", "MoreFragment");
        add("streaks", "StreaksFragment");
        add("trends", "TrendsFragment");
        add("personalinsights", "PersonalInsightsFragment");
        add("tips", TipsViewPagerFragment.TAG);
        add("vehicles", VehiclesFragment.TAG);
        add("contestinfo", "ContestInfoFragment");
    }

    private void add(String page, String tag) {
        mTags.put(page.toLowerCase(Locale.US), tag);
    }

    public boolean isTargetView(String page) {
        return page != null && page.startsWith(TARGET_VIEW_PREFIX);
    }

    public boolean containsKey(String page) {
        return page != null && mTags.containsKey(page.toLowerCase(Locale.US));
    }

    /**
     * The fragment tag for page, or null when the page is unknown.
     */
    public String getTag(String page) {
        return page == null ? null : mTags.get(page.toLowerCase(Locale.US));
    }
}
