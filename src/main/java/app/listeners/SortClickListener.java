/*
 * Click listener that passes a tap to the trip list fragment's onSortClick; all of the behaviour
 * lives in that fragment method.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.TripListFragment;

public final class SortClickListener implements View.OnClickListener {
    public final TripListFragment fragment;

    @Override
    public final void onClick(View view) {
        fragment.onSortClick();
    }

    public SortClickListener(TripListFragment tripListFragment) {
        this.fragment = tripListFragment;
    }
}
