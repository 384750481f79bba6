/*
 * Terms screen in the sign-up flow. Accepting opens the tab screen, while pressing back or the
 * decline view returns to the welcome screen. On start, a user who is already authenticated and
 * has accepted the privacy policy skips straight to the tabs.
 */
package app.ixviria.screens;

import android.os.Bundle;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.TermsFragment;

public class TermsAcceptanceFragment extends TermsFragment {

    @Override
    public void openTabFragment() {
        mActivity.showFragment("TabFragment");
    }

    @Override
    public boolean onBackPressed() {
        mActivity.showFragment("WelcomeFragment");
        // Returning true reports the back press as handled after the welcome screen has been
        // requested.
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean authenticated = getModel().isAuthenticated();
        boolean privacyPolicyAccepted = spService.isPrivacyPolicyAccepted();
        // Both checks must hold: for example, an authenticated user who has not accepted the
        // policy stays on this screen.
        if (authenticated && privacyPolicyAccepted)
            mActivity.showFragment("TabFragment");
        // otherwise we keep showing the screen and let the user accept the terms
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.declineTerms).setOnClickListener(new ShowWelcomeClickListener(this));
    }
}
