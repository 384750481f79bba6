package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripDetailActivity;

import d.g.a.c.i.b_2;

/**
 * Binds the click to one map, so the task steps to the next issue on that map.
 */
public final class NextIssueClickListener implements View.OnClickListener {

  public final b_2 googleMap;
  public final TripDetailActivity.LoadMapTask mapTask;

  public NextIssueClickListener(TripDetailActivity.LoadMapTask mapTask, b_2 googleMap) {
    this.mapTask = mapTask;
    this.googleMap = googleMap;
  }

  @Override public void onClick(View v) {
    mapTask.showNextIssue(googleMap);
  }
}
