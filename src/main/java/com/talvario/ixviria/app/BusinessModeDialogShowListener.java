package com.talvario.ixviria.app;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.talvario.sdk.types.ProcessedTripSummary;

import app.listeners.TripBusinessModeClickListener;

/*
 * Show listener of the business or personal dialog (TripDetailActivity.showBusinessModeDialog). It is
 * a class of its own because TripBusinessModeClickListener names it.
 */
public class BusinessModeDialogShowListener implements DialogInterface.OnShowListener {
    public final TripDetailActivity this$0;
    public final EditText val$noteInput;
    public final ProcessedTripSummary val$trip;
    public final RadioGroup val$modeGroup;
    public final AlertDialog val$dialog;

    public BusinessModeDialogShowListener(TripDetailActivity activity, EditText noteInput, ProcessedTripSummary trip, RadioGroup modeGroup, AlertDialog dialog) {
        this$0 = activity;
        val$noteInput = noteInput;
        val$trip = trip;
        val$modeGroup = modeGroup;
        val$dialog = dialog;
    }

    /**
     * The button exists only once the dialog is shown. Its own listener replaces the default
     * dismiss, so the dialog closes after the choice is saved.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        val$dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new TripBusinessModeClickListener(this, val$noteInput, val$trip, val$modeGroup, val$dialog));
    }
}
