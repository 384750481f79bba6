/*
 * Positive-button handler of the warning about a trip that is still recording. It closes the
 * warning and then opens the single-trip mode dialog for the stored row.
 */
package view.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.adapters.TripAdapter;

public final class SingleModeDialogListener implements DialogInterface.OnClickListener {
    public final TripAdapter adapter;
    public final TripAdapter.EditRow row;
    /**
     * Passed through as the second argument of showTransportationDialogSingle.
     */
    public final boolean singleEdit;

    public SingleModeDialogListener(TripAdapter adapter, TripAdapter.EditRow row,
                                    boolean singleEdit) {
        this.adapter = adapter;
        this.row = row;
        this.singleEdit = singleEdit;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TripAdapter adapter = this.adapter;
        TripAdapter.EditRow editRow = this.row;
        boolean singleEdit = this.singleEdit;
        // The warning is closed before the mode dialog opens, so the two never show at the same
        // time.
        dialog.dismiss();
        adapter.showTransportationDialogSingle(editRow, singleEdit);
    }
}
