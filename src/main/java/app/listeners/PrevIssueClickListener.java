/*
 * Click handler on the trip map that asks the map task to show the previous issue, passing the map
 * it was built with.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripDetailActivity;

import com.google.android.gms.maps.GoogleMap;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class PrevIssueClickListener implements View.OnClickListener {

    public final TripDetailActivity.LoadMapTask task;
    public final GoogleMap map;

    @Override
    public final void onClick(View view) {
        this.task.showPrevIssue(this.map);
    }
}
