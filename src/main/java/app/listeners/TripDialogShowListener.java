/*
 * Runs when the trip list dialog appears. It replaces the positive button's click handler with a
 * SortOptionClickListener built from the fragment, the radio group and the dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.talvario.ixviria.app.TripListFragment;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class TripDialogShowListener implements DialogInterface.OnShowListener {

    public final TripListFragment fragment;
    public final AlertDialog dialog;
    public final RadioGroup modeGroup;

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog dialog = this.dialog;
        RadioGroup modeGroup = this.modeGroup;
        // This has to happen in onShow, because getButton returns the button only once the dialog
        // is shown. A listener set directly on the button also stops the dialog from closing by
        // itself on click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SortOptionClickListener(fragment, modeGroup, dialog));
    }
}
