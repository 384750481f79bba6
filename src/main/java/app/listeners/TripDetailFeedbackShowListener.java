package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.TripDetailFeedbackDialog;
import com.talvario.ixviria.app.FeedbackSendClickListener;

public final class TripDetailFeedbackShowListener implements DialogInterface.OnShowListener {
    public final TripDetailFeedbackDialog dialog;

    public TripDetailFeedbackShowListener(TripDetailFeedbackDialog tripDetailFeedbackDialog) {
        this.dialog = tripDetailFeedbackDialog;
    }

    // Attaches the click handler to the dialog's positive button once it is shown.
    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The button exists only after show. A click listener set on it replaces the default
        // dismiss, so FeedbackSendClickListener controls closing.
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new FeedbackSendClickListener(dialog));
    }
}
