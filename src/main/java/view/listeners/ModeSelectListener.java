package view.listeners;

import android.view.View;
import android.widget.AdapterView;

import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.UserTransportationMode;

/**
 * Handles picking a transportation mode for a single trip from the grid dialog. The mode at the
 * tapped position is posted on the event bus and the dialog is closed. The trip's row is then
 * redrawn with the new mode and the mode is saved for the trip's drive. Finally the adapter is
 * told to refresh.
 */
public final class ModeSelectListener implements AdapterView.OnItemClickListener {
    public final TripAdapter adapter;
    public final TripAdapter.GridAlertDialog gridDialog;
    /**
     * Holds the trip, its row view and that view's parent, as fillView needs them to redraw the
     * row.
     */
    public final TripAdapter.EditRow row;
    /**
     * Passed unchanged to fillView when the row is redrawn.
     */
    public final boolean compact;

    public ModeSelectListener(TripAdapter adapter, TripAdapter.GridAlertDialog gridDialog,
                              TripAdapter.EditRow row, boolean compact) {
        this.adapter = adapter;
        this.gridDialog = gridDialog;
        this.row = row;
        this.compact = compact;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TripAdapter adapter = this.adapter;
        TripAdapter.GridAlertDialog gridDialog = this.gridDialog;
        TripAdapter.EditRow row = this.row;
        boolean compact = this.compact;

        // The position indexes the mode adapter that fills the grid, so the clicked cell maps
        // directly to its mode.
        UserTransportationMode mode = adapter.mTransportationModeAdapter.getMode(position);
        BusProvider.getInstance().post(mode);
        gridDialog.dialog.dismiss();
        // The row is redrawn with the chosen mode before the trip manager stores it.
        adapter.fillView(row.drive, row.view, row.parent, mode, compact, false);
        // The mode is saved against the drive's driveId, so it applies to this one trip only.
        adapter.mModel.getTripManager().setUserTransportationMode(row.drive.driveId, mode);
        adapter.notifyDataSetChanged();
    }
}
