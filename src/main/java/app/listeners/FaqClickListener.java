/*
 * Help screen click handler that logs a FAQ button press under the fragment's analytics title,
 * then opens the fragment registered as FaqFragment.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.HelpFragment;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class FaqClickListener implements View.OnClickListener {

    public final HelpFragment fragment;

    @Override
    public final void onClick(View view) {
        HelpFragment helpFragment = this.fragment;

        // The action label is read from resources on each click, so it follows the current locale.
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(helpFragment.mAnalyticsTitle, helpFragment.getString(R.string.analytics_action_help_faq));
        helpFragment.mActivity.showFragment("FaqFragment");

    }
}
