package com.talvario.ixviria.app;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.FeedbackSource;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;

import app.listeners.ContactUsCloseDialogListener;

/**
 * A message to support, sent by e-mail through the SDK's support manager together with the place
 * the user came from. Once it is sent, closing the confirmation leaves the screen.
 */
public class ContactUsByEmailFragment extends DwFragment {
    public static final String ARG_SOURCE = "feedback_source";
    private static final String LOG_TAG = "ContactUsByEmail";

    private EditText mMessage;
    private ProgressBar mProgress;
    private View mSend;

    public static ContactUsByEmailFragment newInstance(FeedbackSource source) {
        ContactUsByEmailFragment fragment = new ContactUsByEmailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SOURCE, source.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_contact_us_by_email;
        mTitleResId = R.string.menu_contact_us;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMessage = mFragmentView.findViewById(R.id.contactUsByEmailMessage);
        mProgress = mFragmentView.findViewById(R.id.contactUsByEmailProgress);
        mSend = mFragmentView.findViewById(R.id.contactUsByEmailSend);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String message = mMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            mMessage.setError(getString(R.string.contact_us_by_email_hint));
            return;
        }
        String source = getArguments() != null ? getArguments().getString(ARG_SOURCE) : null;
        EmailSupportRequest request = new EmailSupportRequest(source != null ? "[" + source + "] " + message : message);
        mSend.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
        mModel.getSupportManager().emailSupportRequest(request, new QueuedNetworkCallback<EmailSupportResponse>() {
            @Override
            public void post(EmailSupportResponse result) {
                if (!isSafe()) {
                    return;
                }
                mProgress.setVisibility(View.GONE);
                mSend.setEnabled(true);
                if (result != null && result.isSuccess) {
                    new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.contact_us_by_email_sent)
                            .setPositiveButton(R.string.OK, new ContactUsCloseDialogListener(ContactUsByEmailFragment.this))
                            .setCancelable(false)
                            .show();
                } else {
                    CLog.w(LOG_TAG, "support e-mail failed: " + result);
                    mActivity.showDialog(R.string.network_error_title, R.string.network_error_body, true);
                }
            }
        });
    }
}
