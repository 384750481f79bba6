/*
 * Hosts the app's main tabs in a ViewPager whose tabs show icons instead of text. setupViewPager
 * fills ViewPagerAdapter with Dashboard, Trips, an optional leaderboard, Profile and More, so
 * every position after 1 shifts when leaderboards are disabled. The adapter's page listener keeps
 * selectedTab, the tab icons and the action bar title in step, and posts LeaveTripsEvent when the
 * user leaves the trips tab. selectTab stores a request made while the fragment is not visible in
 * selectTabOnResume, which onResume then applies. The icon TypedArrays are obtained in onCreate
 * and recycled in onDestroy.
 */
package com.talvario.ixviria.app;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentPagerAdapter;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.TripList;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class TabFragment extends DwFragment {
    /**
     * isRewardsShowing compares against position 2 and also checks that the profile does not sit
     * there. With leaderboards disabled, position 2 is ProfileFragment.
     */
    public static final int REWARDS_TAB_POSITION = 2;
    public static final String TAG = "TabFragment";
    public static final String TAB_INDEX_TO_SHOW = "TAB_INDEX_TO_SHOW";

    public ViewPager viewPager;
    public TabLayout tabLayout;
    public ViewPagerAdapter adapter;
    /**
     * Unselected tab icons indexed by tab position. tabIconsSelected holds the selected versions
     * at the same indexes.
     */
    public TypedArray tabIcons;
    public TypedArray tabIconsSelected;
    /**
     * Position of the current tab, updated by the page listener, selectTab and onResume.
     */
    public int selectedTab = 0;

    /**
     * Posted on the bus when the user moves off the trips tab at position 1.
     */
    public class LeaveTripsEvent {};
    /**
     * -1 means no selection is pending.
     */
    public int selectTabOnResume = -1;

    public static TabFragment newInstance() {
        TabFragment tf = new TabFragment();

        CLog.v(TAG, "newInstance");

        return tf;
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Reads the adapter, so it can be called only after onActivityCreated has run setupViewPager.
     */
    public boolean isRewardsShowing() {
        return selectedTab == REWARDS_TAB_POSITION
                && adapter.mFragmentTitleList.get(selectedTab) != R.string.menu_profile;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // viewPager must be assigned before setupViewPager, because the ViewPagerAdapter
        // constructor registers its page listener on this field.
        viewPager = (ViewPager) mFragmentView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) mFragmentView.findViewById(R.id.tabs);
        // Linking builds the tabs from the adapter's getPageTitle, so each tab shows an icon span.
        tabLayout.setupWithViewPager(viewPager);

        mActivity.setActionBarTitle(getString(R.string.app_name));

        final Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to the dashboard tab at 0 when no index is given.
            int tabIndex = bundle.getInt(TAB_INDEX_TO_SHOW, 0);
            tabLayout.getTabAt(tabIndex).select();
        }
    }

    @Override
    public boolean onBackPressed() {
        // only eat the back, if we're not on the dashboard tab
        if (getSelectedTab() == 0) {
            return false;
        }
        else {
            selectTab(0);
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_tab;

        // Both arrays are recycled in onDestroy.
        tabIcons = getResources().obtainTypedArray(R.array.tab_icons);
        tabIconsSelected = getResources().obtainTypedArray(R.array.tab_icons_selected);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tabIcons != null) {
            tabIcons.recycle();
        }
        if (tabIconsSelected != null) {
            tabIconsSelected.recycle();
        }
    }

    /**
     * Keeps fragments and their title resource ids in parallel lists indexed by tab position.
     * addFragment appends to all three lists together, which keeps the indexes aligned.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<Integer> mFragmentTitleList = new ArrayList<>();
        private final List<Integer> mTabTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
            // The listener is attached to the outer viewPager field, so that field must be set
            // before this adapter is constructed.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    CLog.v(TAG, "onPageScrolled "+position);
                }

                @Override
                public void onPageSelected(int position) {
                    CLog.v(TAG, "onPageSelected "+position);
                    // Called before selectedTab changes, so the activity receives the new position
                    // and the previous one.
                    mActivity.onPageSelected(position, selectedTab);
                    if (position != selectedTab) {
                        if (selectedTab == 1) {
                            BusProvider.getInstance().post(new LeaveTripsEvent()); // tell trips tab we're leaving
                        }
                    }
                    // The old tab gets its plain icon back and the new tab gets its selected icon.
                    // selectedTab must still hold the old position here, which is why it is
                    // updated last.
                    tabLayout.getTabAt(selectedTab).setText(getImageSpan(tabIcons.getResourceId(selectedTab,-1)));
                    tabLayout.getTabAt(position).setText(getImageSpan(tabIconsSelected.getResourceId(position,-1)));
                    // The title comes from the localized context, while the analytics label below
                    // uses this fragment's own getString.
                    mActivity.setActionBarTitle(DwApplication.getApplication().getLocalizedContext().getString(mFragmentTitleList.get(position)));

                    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_tab_bar, R.string.analytics_action_tap, TabFragment.this.getString(mFragmentTitleList.get(position)), 0);
                    selectedTab = position;
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    CLog.v(TAG, "onPageScrolled "+state);
                }
            });
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, int titleRes, int tabTitleRes) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(titleRes);
            mTabTitleList.add(tabTitleRes);
        }

        public SpannableString getImageSpan(int id) {
            // A one-character string gives the ImageSpan the range 0 to 1 to cover.
            SpannableString sb = new SpannableString(" "); // placeholder character for the image span
            Drawable drawable = ContextCompat.getDrawable(mActivity, id);
            // The span draws the drawable within its bounds, so they are set to its intrinsic
            // size.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // with tabIcons
            if (selectedTab == position) {
                // For the current tab, the activity is also notified, with the same position
                // passed as both new and previous.
                mActivity.onPageSelected(position, selectedTab);
                return getImageSpan(tabIconsSelected.getResourceId(position,-1));
            } else {
                return getImageSpan(tabIcons.getResourceId(position,-1));
            }
        }

        public CharSequence getTitle(int position) {
            return DwApplication.getApplication().getLocalizedContext().getString(mFragmentTitleList.get(position));
        }
    }

    @Override
    public void resetTitle() {
        // Restores the action bar title to the current tab's localized title.
        mActivity.setActionBarTitle(adapter.getTitle(selectedTab));
    }

    public void selectTab(int position) {
        if (isVisible()) {
            tabLayout.getTabAt(position).select();
            selectedTab = position;
        }
        else {
            // not visible yet: remember the tab and select it on resume
            selectTabOnResume = position;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a selection deferred by selectTab, then resets it to -1 so it runs only once.
        if (selectTabOnResume >= 0) {
            tabLayout.getTabAt(selectTabOnResume).select();
            selectedTab = selectTabOnResume;
            selectTabOnResume = -1;
        }
    }


    /**
     * The order of the calls sets the positions: 0 dashboard, 1 trips, then the leaderboard at 2
     * if enabled, then profile and more. With leaderboards on there are five tabs, with more at 4.
     * With them off there are four, with profile at 2 and more at 3.
     */
    public void setupViewPager(ViewPager vp) {
        adapter = new ViewPagerAdapter(getChildFragmentManager());

        adapter.addFragment(mActivity.getNewFragment("DashboardFragment"), R.string.app_name, R.string.app_name);
        adapter.addFragment(mActivity.getNewFragment(TripListFragment.TAG), R.string.menu_trip_list, R.string.menu_trip_list);

        if (getResources().getBoolean(R.bool.enableLeaderboards)) {
            adapter.addFragment(mActivity.getNewFragment("VariableLeaderboardFragment"), R.string.menu_leaderboard, R.string.menu_leaderboard);
        }

        adapter.addFragment(mActivity.getNewFragment("ProfileFragment"), R.string.menu_profile, R.string.menu_profile);
        adapter.addFragment(mActivity.getNewFragment("MoreFragment"), R.string.menu_more, R.string.menu_more);

        vp.setAdapter(adapter);
    }

    /**
     * Forwards a new trip list to the tab at position 1, only once the adapter exists and only if
     * that page is a TripListFragment.
     */
    public void updateTrips(TripList trips) {
        if (adapter != null) {
            if (adapter.getItem(1) instanceof TripListFragment) {
                ((TripListFragment) adapter.getItem(1)).onTripListChanged(trips);
            }
        }
    }
}
