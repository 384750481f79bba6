/*
 * Click listener for the welcome screen's returning-user button. It records the button press for
 * analytics, marks onboarding as shown through the fragment's service, and then shows the tab
 * screen.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.ui.StartInfoFragment;

public final class StartInfoReturningUserClickListener implements View.OnClickListener {
    public final StartInfoFragment fragment;

    public StartInfoReturningUserClickListener(StartInfoFragment startInfoFragment) {
        this.fragment = startInfoFragment;
    }

    @Override
    public final void onClick(View view) {
        StartInfoFragment startInfoFragment = this.fragment;
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(startInfoFragment.mAnalyticsTitle,
                startInfoFragment.getString(R.string.analytics_action_welcome_returning_user));
        // Only this path sets the onboarding flag; the plain tab button on the same screen leaves
        // it unchanged.
        startInfoFragment.spService.setOnboardingWasShown(true);
        startInfoFragment.mActivity.showFragment("TabFragment");
    }
}
