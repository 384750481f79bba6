/*
 * Dismisses the trip list hint. First, if the listener was built with no label dialog time, it has
 * the adapter record one.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripListFragment;

import java.util.Date;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class TripListHintClickListener implements View.OnClickListener {

    public final TripListFragment fragment;
    public final Date labelDialogTime;

    @Override
    public final void onClick(View view) {
        if (labelDialogTime == null) {
            fragment.mAdapter.setShowedLabelDialogTime();
        }
        // Unlike BulkLabelClickListener, this path logs no analytics and does not call the edit
        // handler.
        fragment.mHint.setVisibility(View.GONE);
    }

}
