/*
 * Rate button handler in the rating dialog. It closes the dialog, then opens the link built by
 * formatting rate_app_url with a fixed package name, through an ACTION_VIEW intent.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.RateAppFragmentDialog;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class RateAppClickListener implements View.OnClickListener {

    public final RateAppFragmentDialog dialog;

    @Override
    public final void onClick(View view) {
        RateAppFragmentDialog rateDialog = this.dialog;
        // The dialog is dismissed before the intent is started, so it is already closing when the
        // new screen comes up.
        rateDialog.dismiss();
        rateDialog.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(rateDialog.getString(R.string.rate_app_url, "com.example.ratingapp"))));
    }
}
