/*
 * Collects a four-character PIN for the email passed through newInstance and sends it to the
 * account manager for authentication. The continue button is enabled only at exactly four
 * characters, and the keyboard's next or done action presses it when enabled. The result arrives
 * through the Otto-subscribed onAuthPinResponse, which clears the loading state and, on failure,
 * fills an inline error box. The soft keyboard is hidden on both pause and resume.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.ErrorCodeToErrorMessage;
import com.talvario.ixviria.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;

import com.squareup.otto.Subscribe;

public class LoginAuthPinFragment extends DwFragment {

    public static final String TAG = "LoginAuthPinFragment";
    public static final String ARG_EMAIL = "email";

    public EditText mPinEditText;

    public StandardButtonHelper mButton;

    public RelativeLayout mErrorLayout;
    public TextView mErrorMessage, mErrorHeader;

    public static LoginAuthPinFragment newInstance(String email) {
        LoginAuthPinFragment fragment = new LoginAuthPinFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        CLog.v(TAG, "LoginAuthPinFragment newInstance");
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The error box layout is inflated separately and added into the summary layout; its text
        // views are found from this inflated child.
        View child = inflater.inflate(R.layout.error_summary_box, null);
        mErrorLayout.addView(child);
        // Tapping the error box dismisses it; it starts hidden and reappears only when a failed
        // response is shown.
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = (TextView) child.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView) child.findViewById(R.id.summaryHeaderText);

        mPinEditText = (EditText) mFragmentView.findViewById(R.id.loginPinEditText);

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);
        // Disabled until the text watcher sees exactly four characters.
        mButton.setEnabled(false);

        mPinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Any edit hides a previous error.
                mErrorLayout.setVisibility(View.GONE);

                // Length must equal four: "123" and "12345" keep the button disabled, and "1234"
                // enables it.
                if (sequence.length() == 4) {
                    mButton.setEnabled(true);
                } else {
                    mButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The PIN and email are read at click time; the second argument to authenticatePin
                // is null.
                String pin = mPinEditText.getText().toString();
                String email = getArguments().getString(ARG_EMAIL);

                mActivity.getModel().getAccountManager().authenticatePin(
                        new AuthPinRequest(pin).withEmail(email), null);
                // Loading stays on until onAuthPinResponse clears it.
                mButton.setLoading(true);
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_authpin_continue));
            }
        });

        mPinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next and done are consumed even when the button is disabled, so those keys never
                // fall through to default handling; other actions return false.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {

                    if (mButton.isEnabled()) {
                        mButton.performClick();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_login_auth_pin;
        mTitleResId = R.string.menu_auth_pin;
        mShowMenuManualRecord = false;
        // Read in onCreate, where the fragment is attached and string resources can be resolved.
        mAnalyticsTitle = getString(R.string.analytics_auth_pin);
    }

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse response) {
        CLog.v(TAG, "onAuthPinResponse " + response);

        // Loading is cleared on every response; a successful one triggers nothing further here.
        mButton.setLoading(false);

        if (!response.isSuccess) {
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_response_authpin_failed));

            // The failed response and the error views go to ErrorCodeToErrorMessage, along with
            // the error code and title string arrays and a network error body string.
            ErrorCodeToErrorMessage<AuthPinResponse> errorCodeToErrorMessage = new ErrorCodeToErrorMessage<>(TAG);
            errorCodeToErrorMessage.showError(mActivity, response, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();
        hideSoftKeyboard();
    }
}
