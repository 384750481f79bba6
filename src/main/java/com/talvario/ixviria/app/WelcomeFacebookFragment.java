/*
 * Welcome screen that offers Facebook sign-in or email registration. Each button first logs a
 * button-press analytics event under mAnalyticsTitle. The terms view is wired up only when
 * explicit terms acceptance is not required, and a boolean resource decides that. The action bar
 * is shown in onResume and hidden in onPause. The version string is displayed in non-release
 * builds or when mForceShowVersionString is set.
 */
package com.talvario.ixviria.app;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;

public class WelcomeFacebookFragment extends DwFragment {
    public static final String TAG = "WelcomeFragment";
    public boolean mForceShowVersionString = false;

    public static WelcomeFacebookFragment newInstance(){
    	WelcomeFacebookFragment f = new WelcomeFacebookFragment();
        CLog.v(TAG, "WelcomeFragment newInstance");
        return f;
    }

    /**
     * Unlike the title and analytics name set in onCreate, the layout id is set in the
     * constructor.
     */
    public WelcomeFacebookFragment() {
        mLayoutResId = R.layout.fragment_welcome_facebook;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnalyticsTitle = getString(R.string.analytics_welcome);
        mTitleResId  = R.string.menu_welcome;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Resources res = getResources();
        boolean isExplicitAcceptRequired = res.getBoolean(R.bool.explicitTermsAndConditionsAcceptance);

        // When explicit acceptance is required, the terms view is left exactly as the layout
        // defines it.
        if (!isExplicitAcceptRequired) {
            final TextView textView = (TextView) mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
            final String version = getString(R.string.supportTermsUrl);
            // An empty supportTermsUrl makes the view visible with its embedded links clickable.
            // Otherwise a tap anywhere on the view opens that URL in a browser, and visibility is
            // left to the layout.
            if (version.isEmpty()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(version));
                        startActivity(browserIntent);
                    }
                });
            }
        }

        mFragmentView.findViewById(R.id.facebook).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_welcome_facebook));
                        mActivity.loginWithFacebook();
                    }
                });

        mFragmentView.findViewById(R.id.email).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_welcome_email));
                        mActivity.showFragment(RegistrationFragment.TAG);
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the show() in onResume, so the action bar is hidden whenever this screen is
        // not in the foreground.
        mActivity.getSupportActionBar().hide();
        CLog.v(TAG, "onPause()");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        CLog.v(TAG, "onResume()");

        // mForceShowVersionString lets release builds show the version too. Without that flag, the
        // version view stays as the layout defines it.
        if (!mConfig.isReleaseMode() || mForceShowVersionString) {
            String version = mConfig.getProdVersionOrDev();
            TextView versionTextView = (TextView) mFragmentView.findViewById(R.id.welcomeVersionTextView);
            versionTextView.setText(version);
            versionTextView.setVisibility(View.VISIBLE);
        }
    }

}
