/*
 * Shows the most recent trip on the dashboard. On resume it loads the stored latest trip and
 * requests a fresh trip list. Each ProcessedTripSummary event then switches the card between the
 * trip view, filled by the activity's trip adapter, and an empty placeholder. For a shown trip it
 * also installs a click listener bound to that trip.
 */
package com.talvario.ixviria.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.types.ProcessedTripSummary;

import com.squareup.otto.Subscribe;
import app.listeners.cards.LatestTripClickListener;
import com.common.resources.util.MessageBuilder;

public class LatestTripCardManager extends DashboardCardManager {
  public static String TAG = "LatestTripCardManager";

  /**
   * A resource flag chooses between the new and the older trip layout when the manager is built.
   */
  public LatestTripCardManager() {
    super(MessageBuilder.resolveBoolean(R.bool.newTripLayout)
            ? R.layout.new_last_trip_layout
            : R.layout.last_trip_layout);
  }

  @Override
  public View createView() {
    super.createView();

    TextView latest = mCardView.findViewById(R.id.latest_trip_title);
    latest.setText(mCardView.getContext().getString(R.string.dash_latest_trip));
    // Bolds the title's current typeface; when the sans flag is set, the sans bold face below
    // replaces it.
    latest.setTypeface(latest.getTypeface(), Typeface.BOLD);

    if (mActivity.getResources().getBoolean(R.bool.useSansTypeface)) {

      Typeface mSansTypeface = FontUtils.getSansTypeface(mActivity);
      Typeface mSansSemiBoldTypeface = FontUtils.getSansSemiBoldTypeface(mActivity);
      latest.setTypeface(FontUtils.getSansBoldTypeface(mActivity));
      ((TextView) mCardView.findViewById(R.id.driveVehicleName)).setTypeface(mSansTypeface);
      ((TextView) mCardView.findViewById(R.id.driveLocationTextView)).setTypeface(mSansTypeface);
      ((TextView) mCardView.findViewById(R.id.driveStartTimeTextView)).setTypeface(mSansSemiBoldTypeface);
      ((TextView) mCardView.findViewById(R.id.driveDistanceForDurationTextView)).setTypeface(mSansSemiBoldTypeface);
      ((TextView) mCardView.findViewById(R.id.driveStatusTextView)).setTypeface(mSansSemiBoldTypeface);
      ((TextView) mCardView.findViewById(R.id.driveScoreTextView)).setTypeface(mSansSemiBoldTypeface);
    }

    mActivity.getResources().getBoolean(R.bool.enable_instabug);

    return mCardView;
  }

  @Override
  public void onDashboardResumed() {
    super.onDashboardResumed();

    // The stored trip is loaded first, then the list is pulled with the card's delay; results
    // reach the card through onMostRecentDriveChanged.
    mModel.getTripManager().loadMostRecentTrip();
    mModel.getTripManager().pullTripList(mDelay, null);
  }

  @Subscribe
  public void onMostRecentDriveChanged(final ProcessedTripSummary drive) {
    final boolean isTawSaNl = mActivity.getResources().getBoolean(R.bool.is_taw_sa_nl);
    LinearLayout content = mCardView.findViewById(R.id.trip_container);
    RelativeLayout emptyContent = mCardView.findViewById(R.id.empty_trip_container);
    // A null drive or a drive without an id shows the placeholder and returns, leaving any click
    // listener from an earlier trip in place.
    if (drive == null || drive.driveId == null) {
      content.setVisibility(View.GONE);
      emptyContent.setVisibility(View.VISIBLE);
      return;
    }
    content.setVisibility(View.VISIBLE);
    emptyContent.setVisibility(View.GONE);
    // The adapter fills the trip views inside mCardView.
    mActivity.getTripAdapter().fillView(drive, mCardView, null, false,true);
    // Each event installs a new listener carrying the current drive and the regional flag.
    mCardView.setOnClickListener(new LatestTripClickListener(LatestTripCardManager.this, drive, isTawSaNl));
  }
}
