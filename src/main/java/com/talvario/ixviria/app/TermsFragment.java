/*
 * Shows the terms and privacy text as HTML in a TextView with a pre-ticked checkbox, and hands the
 * accept button to a TermsAcceptListener. On start, a user who is authenticated and has already
 * accepted the privacy policy goes straight to the tab screen. The public button, progress bar and
 * disposable container are shared with TermsLeadObserver, which toggles the two views and adds its
 * subscription here so it is cleared with the view.
 */
package com.talvario.ixviria.app;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

import app.listeners.TermsAcceptListener;

import io.reactivex.disposables.CompositeDisposable;

public class TermsFragment extends DwFragment {

    public Button acceptTerms;

    public ProgressBar acceptTermsProgress;

    /**
     * Cleared rather than disposed in onDestroyView, so the container can still accept
     * subscriptions after the view is recreated.
     */
    public CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_terms;
        mTitleResId = R.string.menu_terms;
        mScreen = AppAnalyticsScreenDefault.TERMS;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean authenticated = getModel().isAuthenticated();
        boolean privacyPolicyAccepted = spService.isPrivacyPolicyAccepted();
        // Both conditions are needed; an authenticated user who has not yet accepted the policy
        // stays here to accept it.
        if (authenticated && privacyPolicyAccepted) {
            mActivity.showFragment("TabFragment");
        }
    }

    public void openTabFragment() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String termsOfServiceAndPrivacyPolicy = getResources().getString(R.string.terms);
        TextView terms = mFragmentView.findViewById(R.id.terms);

        // FROM_HTML_MODE_COMPACT and the heading separator flag exist only from API 24, so older
        // versions fall back to the single-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Do something for nougat and above versions
            terms.setText(Html.fromHtml(termsOfServiceAndPrivacyPolicy, Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_HEADING));
        } else{
            // do something for phones running an SDK before nougat
            terms.setText(Html.fromHtml(termsOfServiceAndPrivacyPolicy));
        }

        boolean enableConnected = getResources().getBoolean(R.bool.enableConnectedByAvis);
        View connectedLayout = view.findViewById(R.id.connectedLayout);
        // A boolean resource decides per build whether the connected section appears; GONE also
        // removes its space from the layout.
        connectedLayout.setVisibility(enableConnected ? View.VISIBLE : View.GONE);

        acceptTermsProgress = mFragmentView.findViewById(R.id.acceptTermsProgress);

        CheckBox termsCheckBox = mFragmentView.findViewById(R.id.terms_check_box);
        // The box starts ticked, and the listener gets the checkbox itself so it reads the state
        // at click time.
        termsCheckBox.setChecked(true);

        acceptTerms = view.findViewById(R.id.acceptTerms);
        acceptTerms.setOnClickListener(new TermsAcceptListener(this, termsCheckBox));
    }

}
