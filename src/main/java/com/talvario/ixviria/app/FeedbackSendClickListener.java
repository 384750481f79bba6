package com.talvario.ixviria.app;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.widgets.EmailDialog;

public class FeedbackSendClickListener implements View.OnClickListener {
    public final TripDetailFeedbackDialog this$0;

    public FeedbackSendClickListener(TripDetailFeedbackDialog dialog) {
        this$0 = dialog;
    }

    /**
     * A comment that is blank after trimming gets an inline error. Without an account email the
     * prompt opens and mEmailDialogShown lets onProfileChanged send later. Otherwise feedback is
     * sent now, with a possibly empty speed limit.
     */
    @Override
    public void onClick(View v) {
        if (this$0.mFeedbackComment.getText().toString().trim().isEmpty()) {
            this$0.mFeedbackComment.setError(this$0.getString(R.string.mapFeedbackCannotBeBlank));
        } else if (this$0.mActivity.mModel.getAccountManager().getUserEmail() == null) {
            EmailDialog.newInstance(this$0.mActivity, this$0.getString(R.string.supportNeedEmailPrompt), (String) null, this$0.getString(R.string.cancel)).show(this$0.mActivity.getFragmentManager(), "TripDetailFeedbackDialog");
            this$0.mEmailDialogShown = true;
        } else {
            this$0.mActivity.collectAndSendFeedbackData(this$0.mFeedbackComment.getText().toString().trim(), this$0.mExpectedSpeedLimit.getText().toString().trim());
        }
    }
}
