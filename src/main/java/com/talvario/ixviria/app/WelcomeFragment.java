/*
 * Welcome screen with register and login buttons, both handled by the single onClick below. That
 * method branches on the view id, logs an analytics event, and then shows the next fragment by its
 * tag. The action bar is shown in onResume and hidden in onStop. The version string appears in
 * non-release builds or when mForceShowVersionString is set.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;

public class WelcomeFragment extends DwFragment implements View.OnClickListener {
    public static final String TAG = "WelcomeFragment";
    public boolean mForceShowVersionString = false;

    public static WelcomeFragment newInstance(){
    	WelcomeFragment f = new WelcomeFragment();
        CLog.v(TAG, "WelcomeFragment newInstance");
        return f;
    }

    public WelcomeFragment() {
        mLayoutResId = R.layout.fragment_welcome;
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

        mFragmentView.findViewById(R.id.register).setOnClickListener(this);
        mFragmentView.findViewById(R.id.login).setOnClickListener(this);
        final TextView textView = (TextView) mFragmentView.findViewById(R.id.welcomeTosPrivacyPolicy);
        // The terms view is optional in the layout, so link clicking is enabled only when the view
        // exists.
        if (textView != null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        CLog.v(TAG, "onClick");
        // Clicks from any other view fall through both branches and only produce the log line.
        if (v.getId() == R.id.register) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_welcome_new_trial));
            mActivity.showFragment(RegistrationFragment.TAG);
        } else if (v.getId() == R.id.login) {
            DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_welcome_returning_user));
            mActivity.showFragment("LoginRequestPinFragment");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause()");
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        CLog.v(TAG, "onResume()");

        // In release builds without mForceShowVersionString, the version view keeps its layout
        // default.
        if (!mConfig.isReleaseMode() || mForceShowVersionString) {
            String version = mConfig.getProdVersionOrDev();
            TextView versionTextView = (TextView) mFragmentView.findViewById(R.id.welcomeVersionTextView);
            versionTextView.setText(version);
            versionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hidden in onStop, not onPause, so the action bar stays visible while this screen is only
        // partly covered.
        mActivity.getSupportActionBar().hide();
    }

}
