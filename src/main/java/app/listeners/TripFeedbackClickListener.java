/*
 * Dialog button handler that opens a feedback dialog for the issue last shown on the trip map,
 * chosen by that issue's event type.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.ixviria.app.TripDetailFeedbackDialog;

public final class TripFeedbackClickListener implements DialogInterface.OnClickListener {

  public final TripDetailActivity activity;

  public TripFeedbackClickListener(TripDetailActivity activity) {
    this.activity = activity;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    // If no issue has been recorded in mLastIssueShown, this dereference throws
    // NullPointerException.
    TripDetailFeedbackDialog d = TripDetailFeedbackDialog.newInstance(activity.mLastIssueShown.eventType, activity);
    d.show(activity.getSupportFragmentManager(), "TripDetailFeedbackDialog");
  }
}
