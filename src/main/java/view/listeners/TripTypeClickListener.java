package view.listeners;

import android.view.View;

import com.talvario.ixviria.adapters.TripTypeAdapter;

/**
 * Reports a tap on a trip-type item to the adapter's listener, passing the mode stored at the
 * item's position in the adapter's mode list.
 */
public final class TripTypeClickListener implements View.OnClickListener {
    public final TripTypeAdapter.TripTypeViewHolder holder;

    public TripTypeClickListener(TripTypeAdapter.TripTypeViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        TripTypeAdapter.TripTypeViewHolder holder = this.holder;
        TripTypeAdapter adapter = holder.adapter;
        // The position is read at click time rather than stored, so it follows the item if the
        // list changed since binding.
        int position = holder.getAdapterPosition();
        // A position of -1 is skipped, as looking up -1 in modeList would fail.
        if (position == -1) {
            return;
        }
        adapter.listener.onTripTypeClicked(adapter.modeList.get(position));
    }
}
