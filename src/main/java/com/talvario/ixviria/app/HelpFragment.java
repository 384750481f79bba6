/*
 * Builds the help screen, which has a support message, buttons for email, FAQ, terms, rating the
 * app and contest info, and an optional powered-by logo. onActivityCreated looks up the views,
 * wires the click handlers and hides the rows that resource flags or missing marketing data turn
 * off. onResume then fills every label from the localized context. That step depends on
 * initializeViews having already run in onActivityCreated.
 */
package com.talvario.ixviria.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.types.FeedbackSource;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;

import app.listeners.FaqClickListener;
import app.listeners.HelpTermsClickListener;
import app.listeners.RateDialogClickListener;

public class HelpFragment extends DwFragment {

    public static final String TAG = "HelpFragment";
    private ViewGroup mTerms;
    private ViewGroup mRateApp;
    private TextView supportTitle;
    private TextView supportBody;
    private Button emailUsButton;
    private TextView faqButton;
    private TextView supportTerms;
    private TextView helpContestInfo;
    private TextView rateApp;


    public static HelpFragment newInstance() {
        HelpFragment helpFragment = new HelpFragment();
        CLog.v(TAG, "HelpFragment newInstance");
        return helpFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId = R.layout.fragment_support;
        mTitleResId = R.string.menu_help;
        mAnalyticsTitle = getString(R.string.analytics_help);
        mScreen = AppAnalyticsScreenDefault.HELP;
    }

    /**
     * Caches the text views that setLocalizedText writes to, so mFragmentView must already hold
     * the inflated layout when this runs.
     */
    private void initializeViews(){
        mTerms = (ViewGroup) mFragmentView.findViewById(R.id.termsButton);
        mRateApp = (ViewGroup) mFragmentView.findViewById(R.id.rateAppButton);
        supportTitle = mFragmentView.findViewById(R.id.supportTitle);
        supportBody = mFragmentView.findViewById(R.id.supportBody);
        emailUsButton = mFragmentView.findViewById(R.id.emailUsButton);
        faqButton = mFragmentView.findViewById(R.id.faqButton);
        supportTerms = mFragmentView.findViewById(R.id.supportTerms);
        helpContestInfo = mFragmentView.findViewById(R.id.helpContestInfo);
        rateApp = mFragmentView.findViewById(R.id.rateApp);
    }

    /**
     * Each string comes from the localized context rather than the fragment's resources, so the
     * labels follow the app's chosen language.
     */
    private void setLocalizedText(){
        Context context = DwApplication.getApplication().getLocalizedContext();
        supportTitle.setText(context.getString(R.string.supportTitle));
        supportBody.setText(context.getString(R.string.supportBody));
        emailUsButton.setText(context.getString(R.string.supportEmailUs));
        faqButton.setText(context.getString(R.string.faq));
        supportTerms.setText(context.getString(R.string.supportTerms));
        helpContestInfo.setText(context.getString(R.string.helpContestInfo));
        rateApp.setText(context.getString(R.string.rateApp));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initializeViews();

        // Logs the press under this screen's analytics name before it opens the email form, which
        // is tagged with the HELP feedback source.
        mFragmentView.findViewById(R.id.emailUsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_help_email));
                mActivity.showFragment("ContactUsByEmailFragment", ContactUsByEmailFragment.newInstance(FeedbackSource.HELP));
            }
        });

        mFragmentView.findViewById(R.id.faqButton).setOnClickListener(new FaqClickListener(this));

        // Resource booleans switch the terms and rate-app rows on and off. When a flag is false,
        // the row gets no listener and is set to GONE, so it takes no space.
        if(getResources().getBoolean(R.bool.enableTermsAndConditionsOnHelpScreen)){
            mTerms.setOnClickListener(new HelpTermsClickListener(this));
        } else {
            mTerms.setVisibility(View.GONE);
        }

        if(getResources().getBoolean(R.bool.enableRateAppOnHelpScreen)){
            mRateApp.setOnClickListener(new RateDialogClickListener(this));
        } else {
            mRateApp.setVisibility(View.GONE);
        }

        ViewGroup mContestInfo = mFragmentView.findViewById(R.id.contestInfoButton);

        // The contest row appears only when the marketing data resolves a CONTESTS_LINK entry. The
        // entry is held in a final local so the click handler can open its url with ACTION_VIEW,
        // in whatever app handles that link.
        final MarketingMaterial contestUrl = mMarketing.resolve("CONTESTS_LINK");
        if (contestUrl == null) {
            mContestInfo.setVisibility(View.GONE);
        } else {
            mContestInfo.setVisibility(View.VISIBLE);
            mContestInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle, getString(R.string.analytics_action_contest_info));

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(contestUrl.url));
                    startActivity(intent);
                }
            });
        }


        View mPoweredByLogo = mFragmentView.findViewById(R.id.poweredByLogo);
        // This code only ever makes the logo visible. When the flag is false, the logo keeps the
        // visibility its layout gives it.
        if(getResources().getBoolean(R.bool.enablePoweredByOnHelpScreen)){
            mPoweredByLogo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Labels are set here rather than in onActivityCreated, so they are refreshed each time
        // the screen comes back to the foreground.
        setLocalizedText();
    }
}
