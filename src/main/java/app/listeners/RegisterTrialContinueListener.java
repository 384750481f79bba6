/*
 * Click handler for the trial continue button. It logs the button press, then registers the
 * profile from the fragment's arguments through the account manager.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.RegisterTermsFragment;
import com.talvario.sdk.types.Profile;

public final class RegisterTrialContinueListener implements View.OnClickListener {

  public final RegisterTermsFragment fragment;

  public RegisterTrialContinueListener(RegisterTermsFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View v) {
    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(fragment.mAnalyticsTitle, fragment.getString(R.string.analytics_response_reg_trial_continue));
    // With no arguments bundle, a new empty Profile is used; a bundle without "profile" makes
    // getParcelable return null, and that null is registered.
    Profile profile = fragment.getArguments() != null ? fragment.getArguments().getParcelable("profile") : new Profile();
    fragment.mModel.getAccountManager().register(profile, null);
  }

}
