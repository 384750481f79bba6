/*
 * Opens the terms and conditions from the help screen after logging the button press. The
 * supportTermsUrl string picks the route: an empty value shows the in-app terms fragment, and any
 * other value is opened through an ACTION_VIEW intent.
 */
package app.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.HelpFragment;
import com.talvario.ixviria.app.TermsAndConditionsViewFragment;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class HelpTermsClickListener implements View.OnClickListener {

    public final HelpFragment fragment;

    @Override
    public final void onClick(View view) {
        HelpFragment helpFragment = this.fragment;
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(helpFragment.mAnalyticsTitle, helpFragment.getString(R.string.analytics_action_help_terms));
        String termsUrl = helpFragment.getString(R.string.supportTermsUrl);
        // Only a zero-length string selects the in-app fragment. Any other text, even a single
        // space, is treated as a link.
        if(termsUrl.isEmpty()) {
            helpFragment.mActivity.showFragment(TermsAndConditionsViewFragment.TAG);
        } else {
            // The string is parsed as given, and the system picks the app that handles the link.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(termsUrl));
            helpFragment.startActivity(intent);
        }
    }
}
