/*
 * Click listener that hides the trip list hint. When it was built with a null date, it also has
 * the adapter record the recording dialog time.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripListFragment;

import java.util.Date;

public final class HintDismissListener implements View.OnClickListener {
    public final Date date;
    public final TripListFragment fragment;

    @Override
    public final void onClick(View view) {
        fragment.mHint.setVisibility(View.GONE);
        if (date == null) {
            fragment.mAdapter.setShowedRecordingDialogTime();
        }
    }

    public HintDismissListener(TripListFragment tripListFragment, Date shownDate) {
        this.fragment = tripListFragment;
        this.date = shownDate;
    }
}
