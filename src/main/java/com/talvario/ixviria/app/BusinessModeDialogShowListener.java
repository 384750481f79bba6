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
    public final TripDetailActivity activity;
    public final EditText noteInput;
    public final ProcessedTripSummary trip;
    public final RadioGroup modeGroup;
    public final AlertDialog dialog;

    public BusinessModeDialogShowListener(TripDetailActivity activity, EditText noteInput, ProcessedTripSummary trip, RadioGroup modeGroup, AlertDialog dialog) {
        this.activity = activity;
        this.noteInput = noteInput;
        this.trip = trip;
        this.modeGroup = modeGroup;
        this.dialog = dialog;
    }

    /**
     * The button exists only once the dialog is shown. Its own listener replaces the default
     * dismiss, so the dialog closes after the choice is saved.
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new TripBusinessModeClickListener(this, noteInput, trip, modeGroup, dialog));
    }
}
