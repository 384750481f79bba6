/*
 * Click listener for the trip list hint: it hides the hint and opens the hint web view through the
 * fragment's activity.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripListFragment;

import java.util.Date;

public final class HintClickListener implements View.OnClickListener {
    public final Date date;
    public final TripListFragment fragment;

    @Override
    public final void onClick(View view) {
        // The adapter records the label dialog time only when no date was given. When a date is
        // present, the stored time is left as it is.
        if (date == null) {
            fragment.mAdapter.setShowedLabelDialogTime();
        }
        fragment.mHint.setVisibility(View.GONE);
        fragment.mActivity.showWebView(fragment.mHintWebView);
    }

    public HintClickListener(TripListFragment tripListFragment, Date shownDate) {
        this.fragment = tripListFragment;
        this.date = shownDate;
    }
}
