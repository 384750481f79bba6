/*
 * Collects an email address, keeps the continue button enabled only while the text passes
 * EmailUtils.isValidEmail, and sends a PIN request through the account manager. The click stores
 * the address in mRequestedEmail and puts the button into a loading state, and
 * onRequestPinResponse clears that state when the response arrives. On success the stored address
 * goes to LoginAuthPinFragment. On failure the error box built in onActivityCreated is filled, and
 * it hides again on a tap or on any edit of the field.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.ErrorCodeToErrorMessage;
import com.talvario.ixviria.widgets.StandardButtonHelper;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.util.EmailUtils;

import com.squareup.otto.Subscribe;

/**
 * Screen that sends a PIN request for an email address. On success it opens LoginAuthPinFragment
 * with the email address that the request was sent for.
 */
public class LoginRequestPinFragment extends DwFragment {

    public static final String TAG = "LoginRequestPinFragment";

    public static final String ARG_EMAIL = "email";

    public StandardButtonHelper mButton;
    public EditText mLoginPin;
    /**
     * Holds the address captured at the moment of the last click, so the response handler forwards
     * what was actually sent; stays null until the first click.
     */
    private String mRequestedEmail;

    public RelativeLayout mErrorLayout;

    public TextView mErrorHeader;
    public TextView mErrorMessage;
    public static LoginRequestPinFragment newInstance()
    {
        LoginRequestPinFragment f = new LoginRequestPinFragment();
        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return f;
    }

    /**
     * Prefills the field; onActivityCreated enables the button at once if this address is valid.
     */
    public static LoginRequestPinFragment newInstance(String email)
    {
        LoginRequestPinFragment f = new LoginRequestPinFragment();

        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        f.setArguments(args);

        CLog.v(TAG, "LoginRequestPinFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_login_request_pin;
        mTitleResId = R.string.menu_request_pin;

        mShowMenuManualRecord = false;

        mAnalyticsTitle = getString(R.string.analytics_request_pin);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        mLoginPin = (EditText) mFragmentView.findViewById(R.id.loginEmailEditText);

        mButton = new StandardButtonHelper(mFragmentView, R.id.standardButtonLayout, R.id.standardButtonText, R.id.standardButtonLoading);
        // Starts disabled so an empty field cannot submit; only a valid prefilled address from the
        // arguments turns it on before the user types.
        mButton.setEnabled(false);

        // update the enable/disable status
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_EMAIL)) {
                mLoginPin.setText(getArguments().getString(ARG_EMAIL));
                if (EmailUtils.isValidEmail(mLoginPin.getText())) {
                    mButton.setEnabled(true);
                }
            }
        }

        // setup the error message. This box will disappear when it is clicked or when the user does something
        mErrorLayout = (RelativeLayout) mFragmentView.findViewById(R.id.errorSummaryLayout);
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        // Inflated without a parent and then attached to mErrorLayout; the header and message
        // views are looked up inside this box, so it must exist before those lookups.
        View errorSummaryBox = inflater. inflate(R.layout.error_summary_box, null);
        mErrorLayout.addView(errorSummaryBox);
        mErrorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mErrorLayout.setVisibility(View.GONE);
            }
        });

        // Hidden until a failed response needs it.
        mErrorLayout.setVisibility(View.GONE);
        mErrorMessage = (TextView) errorSummaryBox.findViewById(R.id.errorSummaryTextView);
        mErrorHeader = (TextView) errorSummaryBox.findViewById(R.id.summaryHeaderText);

        // set the listeners
        mLoginPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Each edit hides any shown error and recomputes the enabled state from the full
            // current text, so the button always matches what is in the field.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // hide the error message once the user starts editing
                mErrorLayout.setVisibility(View.GONE);

                // change the enabled/disabled state
                if (EmailUtils.isValidEmail(charSequence)) {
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
            @Override
            public void onClick(View v) {
                String email = mLoginPin.getText().toString();
                // Captured before the request so that later edits made during loading do not
                // change the address forwarded on success.
                mRequestedEmail = email;
                // No callback is passed here; this fragment handles the outcome in its @Subscribe
                // method onRequestPinResponse.
                mActivity.getModel().getAccountManager().requestPin(RequestPinRequest.withEmail(email), null);

                // Cleared again in onRequestPinResponse for both success and failure.
                mButton.setLoading(true);
                hideSoftKeyboard();

                // scroll up to the top
                final ScrollView scroll = (ScrollView) mFragmentView.findViewById(R.id.loginRequestPinScroll);
                scroll.smoothScrollTo(0, 0);

                // analytics
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_requestpin_continue));
            }
        });

        mLoginPin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done and Next take the same path as a tap; the action is consumed even while the
                // button is disabled, so nothing is submitted and the keyboard's default action is
                // not run.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    if (mButton.isEnabled() == true) {
                        mButton.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is hidden on both resume and pause so it is not left open across screen
        // changes.
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }

    @Subscribe
    public void onRequestPinResponse(RequestPinResponse res)
    {
        CLog.v(TAG, "onRequestPinResponse " + res);

        // Reset before branching so the button leaves its loading state on either outcome.
        mButton.setLoading(false);

        if (res.isSuccess) {
            // The email forwarded is the one the request was sent for, even if the field was
            // edited while loading.
            String email = (mRequestedEmail != null) ? mRequestedEmail : mLoginPin.getText().toString();
            mActivity.showFragment("LoginAuthPinFragment", LoginAuthPinFragment.newInstance(email));

        } else {
            CLog.v(TAG, "ErrorReq " + res);

            // analytics
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_requestpin_failed));

            // display the errors
            ErrorCodeToErrorMessage<RequestPinResponse> errors = new ErrorCodeToErrorMessage<>(TAG);
            // Hands the response and the three error views built in onActivityCreated to
            // showError, together with the error-code strings, the network fallback body and the
            // title strings.
            errors.showError(mActivity, res, mErrorLayout, mErrorHeader, mErrorMessage, R.array.appserver_error_code_strings, R.string.network_error_body, R.array.appserver_error_title_strings);
        }
    }
}
