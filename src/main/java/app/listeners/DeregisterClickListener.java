/*
 * Click listener for the deregister control in settings: it logs an analytics button press under
 * the fragment's analytics title, then calls the fragment's confirmDeregister.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.SettingsFragment;

public final class DeregisterClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    @Override
    public final void onClick(View view) {
        // The press is logged before confirmDeregister runs, so it is recorded whatever that
        // method then does.
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(fragment.mAnalyticsTitle,
                fragment.getString(R.string.analytics_action_settings_deregister));
        fragment.confirmDeregister();
    }

    public DeregisterClickListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }
}
