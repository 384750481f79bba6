/*
 * Shows a small alert on the trip adapter's activity that explains an image error. Its only button
 * is OK, and it closes the alert through the shared ClassifierDismissListener.
 */
package view.listeners;

import android.app.AlertDialog;
import android.view.View;

import com.talvario.ixviria.adapters.TripAdapter;

public final class ImageErrorListener implements View.OnClickListener {
    public final TripAdapter adapter;

    public ImageErrorListener(TripAdapter mTripAdapter) {
        this.adapter = mTripAdapter;
    }

    @Override
    public void onClick(View v) {
        TripAdapter adapter = this.adapter;

        AlertDialog.Builder builder;
        // The adapter's activity supplies the context the dialog needs. A new dialog is built on
        // every tap.
        builder = new AlertDialog.Builder(adapter.mActivity);
        builder.setMessage(com.talvario.ixviria.R.string.label_image_error)
                .setPositiveButton(com.talvario.ixviria.R.string.OK,
                        ClassifierDismissListener.INSTANCE);
        builder.create().show();
    }
}
