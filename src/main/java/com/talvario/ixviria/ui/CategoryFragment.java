/*
 * Shows one explanatory text for a category chosen at creation: rewards, application or trips.
 * newInstance puts the category in the arguments bundle. onCreate uses it to set the title, and
 * onActivityCreated uses it to pick the text. When the useDailyAndMonthlyProgramTypes resource is
 * true, the reward and trip texts also depend on the stored program type.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;

public class CategoryFragment extends DwFragment {

    public static final int CATEGORY_REWARDS = 1;
    public static final int CATEGORY_APPLICATION = 2;
    public static final int CATEGORY_TRIPS = 3;

    public static final String TAG = CategoryFragment.class.getSimpleName();

    public static final String CATEGORY = "CATEGORY";

    private int category;

    public static CategoryFragment newInstance(int category) {
        CategoryFragment categoryFragment = new CategoryFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(CATEGORY, category);

        categoryFragment.setArguments(bundle);
        return categoryFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_category;

        // getArguments must be non-null, which newInstance ensures. A bundle without the key falls
        // back to rewards, and an unknown value leaves mTitleResId unchanged.
        category = getArguments().getInt(CATEGORY, CATEGORY_REWARDS);

        switch (category) {
            case CATEGORY_APPLICATION:
                mTitleResId = R.string.application;
                break;
            case CATEGORY_REWARDS:
                mTitleResId = R.string.rewards;
                break;
            case CATEGORY_TRIPS:
                mTitleResId = R.string.trips_scoring;
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without the resource flag the daily flag stays true, so the plain rewardsMessage and
        // tripsMessage texts are used. With it, the exact monthly program type string selects the
        // ForMonth texts, and any other type, including none, clears both flags and selects the
        // ForDaily texts.
        boolean isAvisDailyPolicy = true;
        boolean isAvisMonthlyPolicy = false;
        if (requireContext().getResources().getBoolean(R.bool.useDailyAndMonthlyProgramTypes)) {
            SPService spService = SPService.getSPService(DwApplication.getApplication());
            if (spService.getProgramType() != null
                && spService.getProgramType().equals("AVIS_SAFE_DRIVE_MONTHLY")) {
                isAvisMonthlyPolicy = true;
                isAvisDailyPolicy = false;
            } else {
                isAvisMonthlyPolicy = false;
                isAvisDailyPolicy = false;
            }
        }

        // The application text ignores the program type, and an unknown category sets no text at
        // all.
        switch (category) {
            case CATEGORY_REWARDS:
                ((TextView) mFragmentView.findViewById(R.id.category_text)).setText(isAvisDailyPolicy
                                                                                    ? R.string.rewardsMessage
                                                                                    : isAvisMonthlyPolicy
                                                                                      ? R.string.rewardsMessageForMonth
                                                                                      : R.string.rewardsMessageForDaily);
                break;
            case CATEGORY_APPLICATION:
                ((TextView) mFragmentView.findViewById(R.id.category_text)).setText(R.string.applicationMessage);
                break;
            case CATEGORY_TRIPS:
                ((TextView) mFragmentView.findViewById(R.id.category_text)).setText(isAvisDailyPolicy
                                                                                    ? R.string.tripsMessage
                                                                                    : isAvisMonthlyPolicy
                                                                                      ? R.string.tripsMessageForMonth
                                                                                      : R.string.tripsMessageForDaily);
                break;
        }
    }
}
