/*
 * Click handler for the registration screen's why-email help link. It reaches the
 * RegistrationFragment through the ClickableTv it wraps.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.ClickableTv;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.RegistrationFragment;

public final class RegistrationEmailHelpListener implements View.OnClickListener {
    public final ClickableTv clickable;

    public RegistrationEmailHelpListener(ClickableTv clickableTv) {
        this.clickable = clickableTv;
    }

    /**
     * Logs the analytics button press first. It then shows a dialog titled with registerHelpTitle
     * whose body is the text of the ClickableTv's mWhyEmailMaterial, passing the flags true and
     * false.
     */
    @Override
    public final void onClick(View view) {
        ClickableTv clickableTv = this.clickable;
        DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(clickableTv.mRegistrationFragment.mAnalyticsTitle, clickableTv.mRegistrationFragment.getString(R.string.analytics_action_reg1_why_email));
        RegistrationFragment registrationFragment = clickableTv.mRegistrationFragment;
        registrationFragment.mActivity.showDialog(registrationFragment.getString(R.string.registerHelpTitle), clickableTv.mWhyEmailMaterial.text, true, false);
    }
}
