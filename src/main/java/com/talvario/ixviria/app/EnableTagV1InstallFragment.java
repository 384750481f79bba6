/*
 * Shows the installation text and a done button that leaves the setup flow for the tab screen.
 * newInstance puts the navigation flag in the arguments, and onActivityCreated copies it into
 * mIsNavigationDisabled. On this screen the flag is only stored: the done button goes to the tabs
 * either way.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talvario.ixviria.R;

/**
 * Last step of the V1 sensor setup, after the sensor was linked: how to fit it in the vehicle
 * (marketing's FAQ_INSTALLATION text), then back to the tabs.
 */
public class EnableTagV1InstallFragment extends DwFragment {
    public static final String ARG_IS_NAVIGATION_DISABLED = "is_navigation_disabled";
    public static String TAG = EnableTagV1InstallFragment.class.getSimpleName();

    public boolean mIsNavigationDisabled;

    public static EnableTagV1InstallFragment newInstance(boolean isNavigationDisabled) {
        EnableTagV1InstallFragment fragment = new EnableTagV1InstallFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_NAVIGATION_DISABLED, isNavigationDisabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enable_tag_v1_install;
        mTitleResId = R.string.faq_installation;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment made without newInstance has no arguments and reads as navigation enabled
        // (false).
        mIsNavigationDisabled = getArguments() != null && getArguments().getBoolean(ARG_IS_NAVIGATION_DISABLED);

        TextView text = mFragmentView.findViewById(R.id.enableTagInstallText);
        // The same faq_installation resource serves as the screen title and as the fallback
        // argument for the FAQ_INSTALLATION key.
        text.setText(getMarketingString("FAQ_INSTALLATION", R.string.faq_installation, true));

        mFragmentView.findViewById(R.id.enableTagInstallDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to the tab screen by its tag. Nothing here removes the earlier setup steps.
                mActivity.showFragment("TabFragment");
            }
        });
    }
}
