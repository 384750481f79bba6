package view.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.UserTransportationMode;

/**
 * Handles a tap on a single trip row to change its transportation mode. It does nothing while bulk
 * editing is active, that is, while the adapter's bulk-edit id list is non-null. A trip that is
 * still recording first gets a warning dialog; its OK button opens the mode dialog through
 * SingleModeDialogListener and its Cancel button only closes the dialog. Any other trip opens the
 * mode dialog directly, but only if the row has a mode. For example, a finished trip with a null
 * mode opens nothing.
 */
public final class TripRowClickListener implements View.OnClickListener {
    public final TripAdapter adapter;
    public final ProcessedTripSummary trip;
    public final View view;
    public final ViewGroup parentView;
    /**
     * Passed on as the singleEdit flag of the mode dialog.
     */
    public final boolean editable;
    /**
     * The row's mode when the listener was made; it is only checked for null.
     */
    public final UserTransportationMode mode;

    public TripRowClickListener(TripAdapter adapter, ProcessedTripSummary trip,
                                View view, ViewGroup parentView, boolean editable, UserTransportationMode mode) {

        this.adapter = adapter;
        this.trip = trip;
        this.view = view;
        this.parentView = parentView;
        this.editable = editable;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        TripAdapter adapter = this.adapter;
        ProcessedTripSummary trip = this.trip;
        View view = this.view;
        ViewGroup parentView = this.parentView;

        UserTransportationMode mode = this.mode;
        if(adapter.mBulkEditTripIds == null) {
            // if not in bulk edit mode
            TripAdapter.EditRow editRow = new TripAdapter.EditRow(trip, view, parentView);
            // Recording trips take this branch even when the mode is null.
            if (trip.tripState == TripState.RECORDING) {

                DialogInterface.OnClickListener cancelListener =
                        ConfirmDismissListener.INSTANCE;
                DialogInterface.OnClickListener positiveListener =
                        new SingleModeDialogListener(adapter, editRow, editable);
                // The dialog is built on the adapter's activity, so that activity supplies its
                // context.
                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.mActivity);
                builder.setTitle(R.string.selectTransporationModeRecordingDriveTitle)
                        .setMessage(R.string.selectTransporationModeRecordingDriveMessage)
                        .setPositiveButton(R.string.OK, positiveListener)
                        .setNegativeButton(R.string.Cancel, cancelListener);
                builder.show();
            } else if (mode != null) {
                adapter.showTransportationDialogSingle(editRow, editable);
            }
        }
    }
}
