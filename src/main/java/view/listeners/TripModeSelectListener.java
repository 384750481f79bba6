package view.listeners;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.view.ActionMode;

import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.UserTransportationMode;

/**
 * Handles picking a transportation mode while several trips are selected in bulk. The mode at the
 * tapped grid position is logged and then applied to every trip id in the adapter's bulk-edit
 * list. After that the selection action mode ends, the grid dialog closes and the list refreshes.
 */
public final class TripModeSelectListener implements AdapterView.OnItemClickListener {
    public final TripAdapter adapter;
    /**
     * The action mode that holds the bulk selection; it is finished once a mode is chosen.
     */
    public final ActionMode helper;
    public final TripAdapter.GridAlertDialog gridDialog;

    public TripModeSelectListener(TripAdapter adapter, ActionMode helper,
                                  TripAdapter.GridAlertDialog gridDialog) {
        this.adapter = adapter;
        this.helper = helper;
        this.gridDialog = gridDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final TripAdapter adapter = this.adapter;
        ActionMode helper = this.helper;
        TripAdapter.GridAlertDialog gridDialog = this.gridDialog;
        UserTransportationMode mode =
                adapter.mTransportationModeAdapter.getMode(position);
        CLog.v(TripAdapter.TAG, "recording user selected mode " + mode);
        // A non-null id list means bulk editing is active, and one call to the trip manager
        // updates all those trips.
        if(adapter.mBulkEditTripIds != null) {
            // if we are in bulk editing mode, bulk edit all trip IDs
            adapter.mModel.getTripManager().setUserTransportationMode(adapter.mBulkEditTripIds, mode);
        } else {
            // With no id list, nothing is saved and only an error is logged.
            CLog.e(TripAdapter.TAG, "mBulkEditTripIds was null, please resolve this issue");
        }
        // These steps run on both branches, so the action mode and the dialog close even when
        // nothing was saved.
        helper.finish();
        gridDialog.dialog.dismiss();
        adapter.notifyDataSetChanged();
    }
}
