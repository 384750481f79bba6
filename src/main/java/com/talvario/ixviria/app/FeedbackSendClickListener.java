/*
 * Validates and sends map feedback when the dialog's send control is clicked, reading the comment
 * and expected speed limit straight from the dialog's fields.
 */
package com.talvario.ixviria.app;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.widgets.EmailDialog;

public class FeedbackSendClickListener implements View.OnClickListener {
    public final TripDetailFeedbackDialog dialog;

    public FeedbackSendClickListener(TripDetailFeedbackDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (dialog.mFeedbackComment.getText().toString().trim().isEmpty()) {
            dialog.mFeedbackComment.setError(dialog.getString(R.string.mapFeedbackCannotBeBlank));
        } else if (dialog.mActivity.mModel.getAccountManager().getUserEmail() == null) {
            EmailDialog.newInstance(dialog.mActivity, dialog.getString(R.string.supportNeedEmailPrompt), null, dialog.getString(R.string.cancel)).show(dialog.mActivity.getFragmentManager(), "TripDetailFeedbackDialog");
            dialog.mEmailDialogShown = true;
        } else {
            dialog.mActivity.collectAndSendFeedbackData(dialog.mFeedbackComment.getText().toString().trim(), dialog.mExpectedSpeedLimit.getText().toString().trim());
        }
    }
}
