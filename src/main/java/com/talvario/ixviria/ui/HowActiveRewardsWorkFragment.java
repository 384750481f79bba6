/*
 * Shows one explanatory message about how rewards work, chosen by a configuration flag and the
 * stored program type.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;

public class HowActiveRewardsWorkFragment extends DwFragment {

    public static String TAG = "HowActiveRewardsWorkFragment";

    public static HowActiveRewardsWorkFragment newInstance() {
        HowActiveRewardsWorkFragment howActiveRewardsWorkFragment = new HowActiveRewardsWorkFragment();

        return howActiveRewardsWorkFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_how_rewards_work;

        mTitleResId = R.string.menu_active_rewards_work;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With the daily-and-monthly configuration on, only an exact match with the monthly
        // program type string selects the monthly text. A null or any other stored value selects
        // the daily text.
        boolean isConfigurationMonthly = requireContext().getResources().getBoolean(R.bool.useDailyAndMonthlyProgramTypes);
        boolean isMonthlySubscribed = false;
        // without daily and monthly program types the general message is shown
        boolean useGeneralMessage = true;
        if (isConfigurationMonthly) {
            SPService sp = SPService.getSPService(DwApplication.getApplication());
            isMonthlySubscribed = sp.getProgramType() != null && sp.getProgramType().equals("AVIS_SAFE_DRIVE_MONTHLY");
            useGeneralMessage = false;
        }

        TextView rewardsMessage = (TextView) mFragmentView.findViewById(R.id.rewards_message);
        // Example: with the configuration off, rewardsMessage is shown whatever the program type;
        // with it on and no stored type, rewardsMessageForDaily is shown.
        rewardsMessage.setText(useGeneralMessage ? R.string.rewardsMessage : isMonthlySubscribed ? R.string.rewardsMessageForMonth : R.string.rewardsMessageForDaily );
    }
}
