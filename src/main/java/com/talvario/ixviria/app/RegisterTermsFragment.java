/*
 * The last step of trial registration: it shows the trial terms, taken as HTML from marketing
 * materials, in a WebView and keeps Continue disabled until the agree box is checked. Continue
 * registers the Profile that the caller placed in the arguments. loadTerms runs from
 * onActivityCreated, onResume and the marketing-materials event, and stops once the WebView is
 * set, so the terms appear whenever the material first resolves. The registration result comes
 * back through onRegisterResponse: success may set a location flag in shared preferences, and
 * failure shows a dialog built from the error code.
 */
package com.talvario.ixviria.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.types.MarketingMaterials;
import com.talvario.ixviria.util.ErrorCodeToErrorMessage;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;

import com.squareup.otto.Subscribe;

public class RegisterTermsFragment extends DwFragment {
    /**
     * The caller must store a Parcelable Profile under this key; it is read only when Continue is
     * tapped.
     */
    public static final String ARG_PROFILE = "profile";

    public static String TAG = "RegisterTermsFragment";

    /**
     * Stays null until terms are loaded; a non-null value marks the terms as already shown.
     */
    private WebView mTermsWebView;

    public static RegisterTermsFragment newInstance() {

        final RegisterTermsFragment fragment = new RegisterTermsFragment();
        CLog.v(TAG, "RegisterTermsFragment newInstance");
        return fragment;
    }

    public void loadTerms() {
        if (mTermsWebView != null) {
            return;
        }

        // If the TERMS_TRIAL material does not resolve yet, mTermsWebView stays null, so a later
        // call retries.
        MarketingMaterial m = mMarketing.resolve("TERMS_TRIAL");
        CLog.v(TAG, "m=" + m);
        if (m != null) {
            mTermsWebView = (WebView) mFragmentView.findViewById(R.id.termsWebView);
            mTermsWebView.loadData(m.text, "text/html; charset=UTF-8", null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadTerms();

        Button termsContinueButton = (Button) mFragmentView.findViewById(R.id.termsContinueButton);
        // The checkbox is looked up in the activity's view hierarchy, while the button comes from
        // the fragment view.
        final CheckBox chkAgree = (CheckBox) mActivity.findViewById(R.id.agreeOnTermsCheckBox);
        // Both are reset each time the activity is created, so agreement must be given again after
        // the fragment is recreated.
        termsContinueButton.setEnabled(false);
        chkAgree.setChecked(false);
        chkAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Analytics is logged on every tap, whether the box is being checked or unchecked.
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_response_reg_trial_terms));
                // The button's enabled state follows the checkbox's state after each tap.
                if(chkAgree.isChecked()){
                    termsContinueButton.setEnabled(true);
                }
                else{
                    termsContinueButton.setEnabled(false);
                }
            }
        });

        termsContinueButton.setOnClickListener(v -> {
            // The profile is read from the arguments at tap time, not when the fragment is
            // created.
            Profile profile = (Profile) getArguments().getParcelable(ARG_PROFILE);
            mModel.getAccountManager().register(profile);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_terms_and_conditions;
        mTitleResId = R.string.menu_register_trial;

        mAnalyticsTitle = getString(R.string.analytics_registration_trial);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_login, menu);
    }

    @Subscribe
    public void onMarketingMaterialsResponse(MarketingMaterials marketingMaterials) {

        // A failed, uncached materials response leaves the terms unloaded.
        if (marketingMaterials.isSuccess || marketingMaterials.isCached()) {
            loadTerms();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        if (itemId == R.id.menu_login) {
            // The login item opens the PIN login screen, and the item still goes on to the
            // superclass handler.
            mActivity.showFragment("LoginRequestPinFragment", LoginRequestPinFragment.newInstance());
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Subscribe
    public void onRegisterResponse(RegisterResponse<Profile> response) {

        CLog.v(TAG, "onRegisterResponse " + response);

        if (response.isSuccess) {
            // The flag is written only for a successful registration whose profile has a zip code;
            // apply writes it asynchronously.
            if (response.profile.zip != null) {
                SharedPreferences sp = mActivity.getSharedPreferences();
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("USER_ENTERED_LOCATION", true);
                editor.apply();
            }

            CLog.d(TAG, "Registration from RegisterTermsFragment success: "
                    + response.rawBody);
        } else {
            // The error dialog is built from the app-server error-code string array together with
            // the ok, sorry and network-error strings.
            new ErrorCodeToErrorMessage<>(TAG).showErrorInDialog(mActivity, response,
                    R.array.appserver_error_code_strings, R.string.ok, R.string.sorry,
                    R.string.network_error_body);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Besides hiding the keyboard, this gives loadTerms another chance if the materials
        // arrived while the fragment was paused.
        hideSoftKeyboard();
        loadTerms();
    }

}
