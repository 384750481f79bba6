/*
 * Click handler that moves the trip detail map to the next issue by passing the map it was created
 * with to the load-map task.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripDetailActivity;

import com.google.android.gms.maps.GoogleMap;

public final class NextIssueClickListener implements View.OnClickListener {

  public final GoogleMap googleMap;
  public final TripDetailActivity.LoadMapTask mapTask;

  public NextIssueClickListener(TripDetailActivity.LoadMapTask mapTask, GoogleMap googleMap) {
    this.mapTask = mapTask;
    this.googleMap = googleMap;
  }

  @Override public void onClick(View v) {
    mapTask.showNextIssue(googleMap);
  }
}
