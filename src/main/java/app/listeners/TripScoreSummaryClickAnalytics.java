/*
 * Shared click handler that sends one tap analytics event labelled Trip-Score-Summary under the
 * trips summary category.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripDetailActivity;

/**
 * Stateless, so one instance serves every view it is set on.
 */
public final class TripScoreSummaryClickAnalytics implements View.OnClickListener {

  public static final TripScoreSummaryClickAnalytics instance = new TripScoreSummaryClickAnalytics();

  @Override public void onClick(View v) {
    String tag = TripDetailActivity.TAG;
    DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_summary,
        R.string.analytics_action_tap, "Trip-Score-Summary", 0);
  }
}
