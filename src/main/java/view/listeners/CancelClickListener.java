/*
 * Handles the Cancel tap of a choose-one dialog. It sends an analytics event for the tap, labelled
 * Choose-One-Cancel, then closes the dialog it was built with.
 */
package view.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;

public final class CancelClickListener implements View.OnClickListener {
    public final AlertDialog dialog;

    public CancelClickListener(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = this.dialog;

        // The event goes out before the dismiss, so it is sent for every cancel tap.
        DwApplication.AppAnalyticsSingleton.sendAnalytics(
                com.talvario.ixviria.R.string.analytics_category_trips_classifier_dialog,
                R.string.analytics_action_tap,
                "Choose-One-Cancel", 0);
        dialog.dismiss();
    }
}
