/*
 * Dialog button listener for the deregister confirmation that logs an analytics press with the
 * confirm action and does nothing else.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.MoreFragment;

public final class DeregisterConfirmListener implements DialogInterface.OnClickListener {
    public final MoreFragment fragment;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The which argument is not checked, so any dialog button this listener is attached to
        // logs the same event.
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(fragment.mAnalyticsTitle,
                fragment.getString(R.string.analytics_action_settings_deregister_confirm), -1);
    }

    public DeregisterConfirmListener(MoreFragment moreFragment) {
        this.fragment = moreFragment;
    }
}
