package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripDetailActivity;

import d.g.a.c.i.b_2;

import lombok.RequiredArgsConstructor;

/**
 * Shows the previous trip issue on the map.
 */
@RequiredArgsConstructor
public final class PrevIssueClickListener implements View.OnClickListener {

    public final TripDetailActivity.LoadMapTask task;
    public final b_2 map;

    @Override
    public final void onClick(View view) {
        // Uses the map captured when the listener was built.
        this.task.showPrevIssue(this.map);
    }
}
