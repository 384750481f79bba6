/*
 * Shows the current account's terms read-only. The handle comes from the account manager instead
 * of a profile argument, is resolved against the marketing materials, and the resulting HTML is
 * loaded into the WebView. The screen has no controls, so nothing is sent from it.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.webkit.WebView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.sdk.CLog;

public class TermsAndConditionsViewFragment extends DwFragment {
    public static String TAG = TermsAndConditionsViewFragment.class.getSimpleName();

    public static TermsAndConditionsViewFragment newInstance() {
        TermsAndConditionsViewFragment f = new TermsAndConditionsViewFragment();
        CLog.v(TAG, "TermsAndConditionsViewFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_terms_and_conditions_view;
        mTitleResId = R.string.menu_terms_and_conditions;
        mAnalyticsTitle = getString(R.string.analytics_terms_and_conditions_fragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CLog.v(TAG, "onActivityCreated");

        // Unlike the registration screen, no fallback handle is chosen here; whatever the account
        // manager returns is resolved as is.
        String termsHandle = mModel.getAccountManager().getTermsHandle();

        final WebView webView = mFragmentView.findViewById(R.id.termsWebView);
        MarketingMaterial m = mMarketing.resolve(termsHandle);
        CLog.v(TAG, "m="+m);
        webView.loadData(m.text, "text/html; charset=UTF-8", null);
    }


}
