/*
 * Shows the registration terms for the profile passed in as an argument, and sends that profile to
 * registration once the user ticks the agree box and presses continue. The terms handle comes from
 * the profile's handle suffix and is resolved against the marketing materials. Its HTML is loaded
 * into a WebView. The continue button starts disabled and only the checkbox listener enables it,
 * so register() can be reached only while the box is ticked. A failed registration is shown in a
 * dialog, while the callback only logs a successful one.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.util.ErrorCodeToErrorMessage;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;

public class TermsAndConditionsFragment extends DwFragment {
    public static String TAG = TermsAndConditionsFragment.class.getSimpleName();

    public static final String ARG_PROFILE = "profile";

    /**
     * Stores the profile in the arguments bundle as a Parcelable, so it is restored with the
     * fragment rather than held in a field; onActivityCreated reads it back under ARG_PROFILE.
     */
    public static TermsAndConditionsFragment newInstance(final Profile profile) {
        TermsAndConditionsFragment f = new TermsAndConditionsFragment();
        CLog.v(TAG, "TermsAndConditionsFragment newInstance");
        Bundle b = new Bundle();
        b.putParcelable(ARG_PROFILE, profile);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout, title and analytics label are configured through inherited fields instead of
        // inflating or titling the view here.
        mLayoutResId = R.layout.fragment_terms_and_conditions;
        mTitleResId = R.string.menu_terms_and_conditions;
        mAnalyticsTitle = getString(R.string.analytics_reg_terms);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requires creation through newInstance: without arguments getArguments() returns null and
        // this line throws.
        final Profile profile = getArguments().getParcelable(ARG_PROFILE); // the same object we ultimately push out to register()

        String termsHandle;
        // A null or empty suffix falls back to the trial terms; otherwise the suffix is appended,
        // so a suffix "GOLD" gives the handle "TERMS_GOLD".
        if (profile.handleSuffix == null || profile.handleSuffix.isEmpty()) {
            termsHandle = "TERMS_TRIAL";
        } else {
            termsHandle = "TERMS_" + profile.handleSuffix;
        }
        final WebView webView = mFragmentView.findViewById(R.id.termsWebView);
        MarketingMaterial m = mMarketing.resolve(termsHandle);
        CLog.v(TAG, "m="+m);
        // When the handle has no material or the material has no text, the user gets a long toast
        // and an error is logged, and the WebView stays empty; the agree and continue controls are
        // still wired below.
        if (m == null || m.text == null) {
            String msg = termsHandle + " missing from Marketing Materials";
            toast(TAG, msg, Toast.LENGTH_LONG);
            CLog.e(TAG, msg + " m="+m);
        }
        else {
            // The charset travels in the MIME type; passing null as the encoding means the text is
            // not treated as base64.
            webView.loadData(m.text, "text/html; charset=UTF-8", null);
        }

        final Button continueButton = mFragmentView.findViewById(R.id.termsContinueButton);

        final CheckBox agreeCheckBox = mActivity.findViewById(
                R.id.agreeOnTermsCheckBox);
        // Both controls are reset every time the activity is created, so a recreated fragment
        // starts unticked with continue disabled even if the box was ticked before.
        continueButton.setEnabled(false);

        agreeCheckBox.setChecked(false);

        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Is the view now checked?
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_response_reg_client_terms));
                // The continue button's enabled state mirrors the checkbox after each click, and
                // every click is logged for analytics whether it ticks or unticks the box.
                if (agreeCheckBox.isChecked()) {
                    continueButton.setEnabled(true);
                } else {
                    continueButton.setEnabled(false);
                }
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press sends the profile read from the arguments to the account manager's
                // register call, and the outcome comes back through post().
                mModel.getAccountManager().register(profile, new NetworkCallback<RegisterResponse<Profile>>() {
                    @Override
                    public void post(RegisterResponse response) {
                        CLog.v(TAG, "onRegisterResponse " + response);
                        // Only failures are handled here: the error code is mapped through the
                        // app-server error code string array to a dialog that also uses the ok,
                        // sorry and network-error strings.
                        if (!response.isSuccess) {
                            ErrorCodeToErrorMessage<RegisterResponse<Profile>> errorCodeToErrorMessage = new ErrorCodeToErrorMessage<RegisterResponse<Profile>>(TAG);
                            errorCodeToErrorMessage.showErrorInDialog(mActivity,
                                    response,
                                    R.array.appserver_error_code_strings,
                                    R.string.ok,
                                    R.string.sorry,
                                    R.string.network_error_body);
                        }
                    }
                });

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hiding the keyboard on both resume and pause keeps it closed when entering and when
        // leaving this screen.
        hideSoftKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }
}
