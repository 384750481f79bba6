/*
 * Shows the trial-expired screen with an email-us button that opens the contact screen and an
 * optional call-to-action button. While the fragment is resumed and the model is authenticated, an
 * inner Subscriber listens on the bus for profile loads, and each resume requests a profile pull.
 * When a successful or cached profile reports zero or more trial days remaining, the back stack is
 * cleared and the tab screen is shown. Bus registration in onResume and removal in onPause both
 * happen only when the model is authenticated.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Profile;

import com.squareup.otto.Subscribe;

public class TrialExpiredFragment extends DwFragment {
    public static final String TAG = "TrialExpiredFragment";
    /**
     * Created once in onCreate and reused for every register and unregister call on the bus.
     */
    private TrialExpiredFragment.Subscriber mSubscriber;

    public static TrialExpiredFragment newInstance() {
        TrialExpiredFragment f = new TrialExpiredFragment();
        CLog.v(TAG, "TrialExpiredFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_trial_expired;
        mTitleResId = R.string.menu_trial_expired;
        mAnalyticsTitle = getString(R.string.analytics_trial_expired);

        mSubscriber = new TrialExpiredFragment.Subscriber();
    }

    public void configureUI() {
        mFragmentView.findViewById(R.id.emailUsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_help_email));
                mActivity.showFragment("ContactUsFragment");
            }
        });

        View ctaBtn = mFragmentView.findViewById(R.id.callToActionButton);
        // The call-to-action button is optional in the layout; without it only the email button is
        // wired.
        if (ctaBtn != null) {
            ctaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callToAction();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        configureUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses the same authentication check as onResume, which skips registering in that state.
        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        BusProvider.getInstance().unregister(mSubscriber);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (!mModel.isAuthenticated()) {
            CLog.v(TAG, "not authenticated");
            return;
        }

        // Registering before requesting the pull means a profile posted in response can reach the
        // subscriber.
        BusProvider.getInstance().register(mSubscriber);

        mActivity.getModel().getAccountManager().pullProfile(Delay.NONE, null);
    }

    /**
     * Meant to be overridden; the default only logs an error.
     */
    public void callToAction() {
        CLog.e(TAG, "callToAction not overridden");
    }

    public class Subscriber {
        @Subscribe
        public void onProfileLoaded(Profile p) {
            // Only successful or cached profiles are evaluated; an uncached failure is ignored.
            if (p.isSuccess || p.isCached()) {
                int days = mModel.getAccountManager().getDaysRemainingInTrial();
                // Zero counts as not expired: 0 days remaining leaves this screen, while -1 keeps
                // it.
                if (days >= 0) {
                    CLog.i(TAG, "Trial no longer expired");
                    // The back stack is emptied before the tabs are shown, so showFragment does not
                    // pop to a TabFragment entry that the clearing pop then removes.
                    mActivity.popBackStack(true);
                    // Running pending transactions makes the pop take effect now, before
                    // showFragment adds the tabs.
                    mActivity.getSupportFragmentManager().executePendingTransactions();
                    mActivity.showFragment("TabFragment");
                } else {
                    CLog.d(TAG, "Trial still expired");
                }
            }

        }
    }
}
