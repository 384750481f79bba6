/*
 * Click listener on the help screen. It first records an analytics button press, using the
 * fragment's analytics title and the help-email action label, and then shows the contact-us screen
 * through the fragment's activity.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.ui.AvisHelpFragment;

public final class HelpEmailClickListener implements View.OnClickListener {
    public final AvisHelpFragment fragment;

    public HelpEmailClickListener(AvisHelpFragment helpFragment) {
        this.fragment = helpFragment;
    }

    @Override
    public final void onClick(View view) {
        AvisHelpFragment helpFragment = this.fragment;
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(helpFragment.mAnalyticsTitle,
                helpFragment.getString(R.string.analytics_action_help_email));
        helpFragment.mActivity.showFragment("ContactUsFragment");
    }
}
