/*
 * Help screen handler that logs the rate button press. It then shows a new RatingDialog through
 * the host activity's support fragment manager under the tag RatingDialog.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.HelpFragment;
import com.talvario.ixviria.widgets.RatingDialog;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class RateDialogClickListener implements View.OnClickListener {

    public final HelpFragment fragment;

    @Override
    public final void onClick(View view) {

        HelpFragment helpFragment = this.fragment;
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(helpFragment.mAnalyticsTitle, helpFragment.getString(R.string.analytics_action_help_rate));
        // The tag lets the fragment manager find this dialog again by the name RatingDialog.
        RatingDialog.newInstance(helpFragment.mActivity).show(helpFragment.mActivity.getSupportFragmentManager(), "RatingDialog");
    }
}
