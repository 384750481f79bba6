/*
 * Shared click handler that sends one tap analytics event labelled Map-Footer under the
 * interactive trips summary category.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripDetailActivity;

/**
 * Holds no state, so the one instance can be set on any number of views.
 */
public final class MapFooterClickAnalytics implements View.OnClickListener {

  public static final MapFooterClickAnalytics instance = new MapFooterClickAnalytics();

  @Override public void onClick(View v) {
    String tag = TripDetailActivity.TAG;
    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary_interactive,
        R.string.analytics_action_tap, "Map-Footer", 0);
  }
}
