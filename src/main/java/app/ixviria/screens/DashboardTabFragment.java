/*
 * Tab host whose pager shows five tabs in a fixed order: dashboard, trip list, rewards, profile
 * and more. New trip data is pushed into the trip list tab by its position, so the order built in
 * setupViewPager and the index read in updateTrips must stay in step.
 */
package app.ixviria.screens;

import androidx.viewpager.widget.ViewPager;

import com.talvario.ixviria.app.TabFragment;
import com.talvario.ixviria.app.TripListFragment;
import com.talvario.sdk.core.R;
import com.talvario.sdk.types.TripList;

public class DashboardTabFragment extends TabFragment {
   public static final int DEFAULT_POSITION = 0;

   @Override
   public void setupViewPager(ViewPager pager) {
      // A new adapter on the child fragment manager, so the tab fragments are managed by this
      // fragment.
      this.adapter = new TabFragment.ViewPagerAdapter(this.getChildFragmentManager());
      this.adapter.addFragment(this.mActivity.getNewOverrideFragment("AvisDashboardFragment"), R.string.app_name, R.string.app_name);
      this.adapter.addFragment(this.mActivity.getNewFragment(TripListFragment.TAG), com.talvario.ixviria.R.string.menu_trip_list, com.talvario.ixviria.R.string.menu_trip_list);
      this.adapter.addFragment(this.mActivity.getNewFragment("ActiveRewardsFragment"), com.talvario.ixviria.R.string.menu_active_rewards, com.talvario.ixviria.R.string.menu_active_rewards);
      this.adapter.addFragment(this.mActivity.getNewOverrideFragment("ProfileFragment"), com.talvario.ixviria.R.string.menu_profile, com.talvario.ixviria.R.string.menu_profile);
      this.adapter.addFragment(this.mActivity.getNewFragment("MoreFragment"), com.talvario.ixviria.R.string.menu_more, com.talvario.ixviria.R.string.menu_more);
      pager.setAdapter(this.adapter);
   }

   @Override
   public void updateTrips(TripList tripList) {
      TripListFragment item;
      if (this.adapter != null) {
         // Index 1 is the second fragment added, the trip list, so reordering the tabs would break
         // this cast. Before setupViewPager runs the adapter is null and the update is dropped.
         item = (TripListFragment)this.adapter.getItem(1);
         item.onTripListChanged(tripList);
      }
   }
}
