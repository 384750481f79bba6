/*
 * Two-step rating prompt. The fragment's dialog asks whether the user enjoys the app: yes opens a
 * second dialog offering to rate in the store, while no logs analytics and opens the email contact
 * fragment tagged with the rating source. Choosing to rate stores the current time under two
 * preference keys, logs the press and opens the store listing for this package.
 */
package com.talvario.ixviria.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.ContactUsByEmailFragment;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.types.FeedbackSource;

import java.util.Calendar;

public class RatingDialog extends DialogFragment {
    public static final String TAG = "RatingDialog";
    /**
     * Host used as the dialog context and for preferences, colors, analytics-free navigation and
     * starting the store intent; it must be set by onCreateDialog.
     */
    private DwApp app;

    /**
     * app is set here and is not stored in the fragment arguments; after the fragment is
     * recreated it is taken from the host it attaches to.
     */
    public static RatingDialog newInstance(DwApp app) {
        RatingDialog fragment = new RatingDialog();
        fragment.app = app;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An instance passed to newInstance is kept; only a recreated fragment with no app falls
        // back to the context it attaches to.
        if (app == null && context instanceof DwApp) {
            app = (DwApp) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(app);
        // dialog message
        alertDialog.setMessage(getString(R.string.rate_enjoy_dialog));

        alertDialog.setPositiveButton(getString(R.string.yes), (dialog, which) -> showRateDialog());

        alertDialog.setNegativeButton(getString(R.string.no), (dialog, which) -> {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(R.string.analytics_rating, R.string.analytics_action_rate_enjoyed_no);
            app.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.RATING));
        });

        return alertDialog.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, and AlertDialog buttons exist only after that, so
        // tinting must follow it.
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        positiveButton.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
        negativeButton.setTextColor(ContextCompat.getColor(app, R.color.tool_bar));
    }


    /**
     * Shown as a standalone AlertDialog rather than through this fragment. Remind me later only
     * dismisses it and records nothing.
     */
    public void showRateDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(app);
        // dialog message
        alertDialog.setMessage(getString(R.string.rate_dialog));

        alertDialog.setPositiveButton(getString(R.string.rate), (dialog, which) -> {
            SharedPreferences preferences = app.getSharedPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            // The same moment is written under both keys, each read from its own Calendar call.
            editor.putLong("PREF_IN_APP_RATING_SHOWN_FROM_BADGE_DATE", Calendar.getInstance().getTimeInMillis());
            editor.putLong("PREF_IN_APP_RATING_SHOWN_FROM_PROMO_DATE", Calendar.getInstance().getTimeInMillis());
            editor.apply();
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(R.string.analytics_rating, R.string.analytics_action_rate_now);
            final String appPackageName = app.getPackageName(); // getPackageName() from Context or Activity object
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            app.startActivity(intent);
        });

        alertDialog.setNegativeButton(getString(R.string.remind_me_later), (dialog, which) -> dialog.dismiss());

        alertDialog.create().show();
    }

}
