/*
 * Shows driving tips in a ViewPager with a circle page indicator. A single placeholder tip fills
 * the adapter at first. Each resume asks the score manager to load tips and pull fresh ones, and
 * the tips reach onTipsChanged on the event bus, which replaces the adapter's content. Uncached
 * network failures are ignored so the current pages stay on screen. An empty result is replaced by
 * the placeholder, so the pager is not left with zero pages.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TipsViewPagerFragmentAdapter;
import com.talvario.ixviria.indicator.CirclePageIndicator;
import com.talvario.ixviria.indicator.PageIndicator;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTip;
import com.talvario.sdk.types.DrivingTips;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TipsViewPagerFragment extends DwFragment {
    public static String TAG = TipsViewPagerFragment.class.getSimpleName();

    public TipsViewPagerFragmentAdapter mAdapter;
    public ViewPager mPager;
    public PageIndicator mIndicator;
    /**
     * Hides the inherited mModel within this class; it is set from the activity in
     * onActivityCreated, before onResume reads it.
     */
    public Model mModel;

    public static TipsViewPagerFragment newInstance() {
        TipsViewPagerFragment f = new TipsViewPagerFragment();
        CLog.v(TAG, "TipsViewPagerFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.simple_circles;
        mTitleResId = R.string.menu_driving_tips;
        mAnalyticsTitle = getString(R.string.analytics_tips);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mModel = mActivity.getModel();

        // A placeholder tip shown as default content until tips arrive
        List<DrivingTip> t = Arrays.asList(new DrivingTip(getString(R.string.body_no_tips), "0"));
        DrivingTips tips = new DrivingTips(t);

        // Tip pages are managed by the activity's fragment manager, not by this fragment's child
        // manager.
        mAdapter = new TipsViewPagerFragmentAdapter(mActivity.getSupportFragmentManager(), tips);

        // The pager and indicator are looked up in the activity's view hierarchy, not in
        // mFragmentView.
        mPager = mActivity.findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);

        CirclePageIndicator indicator = mActivity.findViewById(R.id.indicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);

        // The listener goes on the indicator, which is bound to the pager; only onPageScrolled
        // acts, logging an analytics event with the page's title appended to the tips action
        // string and the position as value.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrollStateChanged(int position) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
                        getString(R.string.analytics_action_tips_tipview) + mAdapter.getPageTitle(position), position);
            }
            @Override
            public void onPageSelected(int position) {
            }
        });
        indicator.setSnap(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Neither call returns tips here; DrivingTips reach this fragment only through the
        // @Subscribe handler below.
        mModel.getScoreManager().loadDrivingTips();
        mModel.getScoreManager().pullDrivingTips(Delay.OK, null);
    }

    @Subscribe
    public void onTipsChanged(DrivingTips td) {
        CLog.d(TAG, "onTipsChanged " + td);
        // A result counts only if it came from the cache or succeeded; an uncached failure logs -1
        // as the count and leaves the current pages untouched.
        if (!td.isCached() && !td.isSuccess) {
            CLog.v(TAG, "onTipsChanged: ignoring network failure");
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle,
                    getString(R.string.analytics_response_tips_tipsreceived), -1);
            return;
        }

        // The count is logged from the tips as received, before any placeholder is substituted.
        DwApplication.AppAnalyticsSingleton.logResultAnalytics(mAnalyticsTitle,
                getString(R.string.analytics_response_tips_tipsreceived), td.size());

        // A null or empty list is replaced by one placeholder tip with the same text and "0"
        // argument as the initial content.
        if (td.tips == null || td.tips.size() == 0) {
            List<DrivingTip> t = new ArrayList<>();
            t.add(new DrivingTip(getString(R.string.body_no_tips), "0"));
            td = new DrivingTips(t);
        }

        // This loop only logs each tip's type.
        for (DrivingTip t: td.tips) {
            DrivingTip.DrivingTipType type = t.getTipType();
            CLog.d(TAG, "type=" + type);
        }

        mAdapter.UpdateTips(td);

        // The indicator is bound to the pager again after the update so it is refreshed against
        // the adapter's new content, and snapping is set again along with it.
        CirclePageIndicator indicator = mActivity.findViewById(R.id.indicator);
        mIndicator = indicator;
        indicator.setViewPager(mPager);
        indicator.setSnap(true);
    }
}
