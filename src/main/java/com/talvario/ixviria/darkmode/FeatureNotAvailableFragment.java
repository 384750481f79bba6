package com.talvario.ixviria.darkmode;

import android.os.Bundle;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;

/**
 * Shown in place of a screen that the semi-live treatment withholds (the leaderboard): it only says
 * that the feature is not available yet.
 */
public class FeatureNotAvailableFragment extends DwFragment {

    public static FeatureNotAvailableFragment newInstance() {
        return new FeatureNotAvailableFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_feature_not_available;
        mTitleResId = R.string.app_name;
    }
}
