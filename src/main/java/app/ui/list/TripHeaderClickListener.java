/*
 * Forwards a tap on the trip-list header to the adapter's headerClickListener, which is read at
 * tap time and must be set by then.
 */
package app.ui.list;

import android.view.View;

public final class TripHeaderClickListener implements View.OnClickListener {
    public final TripSummaryAdapter adapter;

    public TripHeaderClickListener(TripSummaryAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.headerClickListener.onHeaderClick();
    }
}
