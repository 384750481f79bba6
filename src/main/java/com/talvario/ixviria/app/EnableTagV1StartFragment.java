/*
 * Wires the three actions of the first setup screen. Only Continue carries the navigation flag
 * forward, passing mIsNavigationDisabled to the nickname step so that step gets the same setting.
 * The flag comes from the arguments set by newInstance and is read in onActivityCreated, before
 * any click can use it. Skip stores a preference and leaves the flow, and Contact us opens the
 * support form.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.FeedbackSource;

/**
 * First step of the V1 sensor setup: what linking the sensor does, then on to the nickname step.
 * "Skip for now" remembers the choice (DwApp.SUPPRESS_ENABLE_TAG_PROMPT) and returns to the tabs;
 * "Contact us" opens the support e-mail form.
 */
public class EnableTagV1StartFragment extends DwFragment {
    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    public static String TAG = EnableTagV1StartFragment.class.getSimpleName();

    public boolean mIsNavigationDisabled;

    public static EnableTagV1StartFragment newInstance(boolean isNavigationDisabled) {
        EnableTagV1StartFragment fragment = new EnableTagV1StartFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_start;
        mTitleResId = R.string.menu_enable_tag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing arguments read as false, so navigation counts as enabled.
        mIsNavigationDisabled = getArguments() != null && getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);

        mFragmentView.findViewById(R.id.enableTagStartContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh nickname fragment and shows it under that fragment's
                // TAG.
                mActivity.showFragment(EnableTagV1NicknameFragment.TAG, EnableTagV1NicknameFragment.newInstance(mIsNavigationDisabled));
            }
        });

        TextView skip = mFragmentView.findViewById(R.id.enableTagStartSkip);
        // The skip and help labels are string resources holding HTML, so Html.fromHtml turns their
        // markup into formatting instead of showing the tags.
        skip.setText(Html.fromHtml(getString(R.string.enableTagGetStartedSkip)));
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() writes to disk later, but SharedPreferences holds the new value in
                // memory at once, so the tab screen shown next already reads true. Only Skip sets
                // this flag; Continue leaves it unset.
                mActivity.getSharedPreferences().edit().putBoolean(DwApp.SUPPRESS_ENABLE_TAG_PROMPT, true).apply();
                mActivity.showFragment("TabFragment");
            }
        });

        TextView help = mFragmentView.findViewById(R.id.enableTagStartHelp);
        help.setText(Html.fromHtml(getString(R.string.enableTagGetStartedHelp)));
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the support form on top of this step instead of leaving the setup, unlike
                // Skip.
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
            }
        });
    }
}
