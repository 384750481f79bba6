/*
 * Shows the onboarding pages in a ViewPager with tab dots, a skip button and a next button.
 * onActivityCreated builds two or three StartInfoItemFragment pages depending on a resource flag
 * and records the index of the last one. The page listener shows next only on that last page.
 * Users who have already seen onboarding, or whose customer type is FLEET, are sent on to
 * TabFragment. Subscriptions go into compositeDisposable, which is cleared with the view and
 * disposed with the fragment.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.StartInfoAdapter;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.sdk.types.CustomerType;
import com.google.android.material.tabs.TabLayout;

import com.common.resources.util.MessageBuilder;

import app.ui.handlers.StartInfoReturningUserClickListener;
import app.ui.handlers.StartInfoTabClickListener;

import io.reactivex.disposables.CompositeDisposable;

public class StartInfoFragment extends DwFragment{
    private ViewPager viewPager;
    /**
     * Index of the final onboarding page: 1 with two pages, 2 with three; onPageSelected compares
     * against it.
     */
    private int lastPosition;
    private TextView nextButton;

    /**
     * Public so handler objects given this can reach the progress bar and the subscriptions.
     */
    public ProgressBar progressBar;
    public CompositeDisposable compositeDisposable;

    public StartInfoFragment() {
        mLayoutResId = R.layout.fragment_start_info;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAnalyticsTitle = getString(R.string.analytics_welcome);
        mTitleResId = R.string.menu_start_info;
        compositeDisposable = new CompositeDisposable();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nextButton = (TextView)mFragmentView.findViewById(R.id.next_button);
        // The starting visibility comes from the hide flag; once a page is selected, the page
        // listener sets it again from the position alone.
        nextButton.setVisibility(MessageBuilder.getBoolean(R.bool.hideNextButtonOnStartInfoPages) ? View.INVISIBLE : View.VISIBLE);
        progressBar = (ProgressBar)mFragmentView.findViewById(R.id.startInfoProgress);
        nextButton.setText(R.string.start_info_third_button_text);
        nextButton.setOnClickListener(next);
        viewPager = (ViewPager)mFragmentView.findViewById(R.id.viewpager);

        TabLayout tabLayout = (TabLayout)mFragmentView.findViewById(R.id.tab_layout);
        TextView skipButton = (TextView) mFragmentView.findViewById(R.id.skip);

        StartInfoAdapter adapter = new StartInfoAdapter(getChildFragmentManager());

        adapter.addFragment(StartInfoItemFragment.newInstance(getString(R.string.start_info_first_title),
                getString(R.string.start_info_first_description), R.drawable.ic_onboarding_points_daily));

        adapter.addFragment(StartInfoItemFragment.newInstance(getString(R.string.start_info_second_title),
                getString(R.string.start_info_second_description), R.drawable.ic_onboarding_points_monthly));

        // Example: with the two-page flag set, only pages 0 and 1 exist and lastPosition is 1;
        // otherwise the third page is added and lastPosition is 2.
        if (DwApplication.getApplication().getResources().getBoolean(R.bool.useTwoPagesOnStartInfo)) {
            lastPosition = 1;
        } else {
            adapter.addFragment(StartInfoItemFragment.newInstance(getString(R.string.start_info_third_title),
                    getString(R.string.start_info_third_description), R.drawable.ic_onboarding_points_increase));
            lastPosition = 2;
        }

        skipButton.setVisibility(MessageBuilder.getBoolean(R.bool.hideSkipButtonOnStartInfoPages) ?
                View.GONE : View.VISIBLE);

        setPagerListener();
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager, true);

        // The pages are built before this check, and the skip listener below is still attached
        // when the user is redirected.
        if (spService.isOnboardingWasShown() || mModel.getAccountManager().getCustomerType() ==
                CustomerType.FLEET) {

            mActivity.showFragment("TabFragment");
        }
        mFragmentView.findViewById(R.id.skip)
                .setOnClickListener(new StartInfoTabClickListener(this));

        updateVitalityToken();
    }

    private void setPagerListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // INVISIBLE rather than GONE keeps the button's space in the layout on the earlier
                // pages.
                if (position == lastPosition) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public void updateVitalityToken(){

    }

    /**
     * Field initializers run before the constructor body, so next is set before onActivityCreated
     * attaches it.
     */
    public View.OnClickListener next = new StartInfoReturningUserClickListener(this);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dispose is final: any subscription added to the container afterwards is disposed at
        // once.
        compositeDisposable.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the current subscriptions but keeps the container usable when the view is
        // recreated, unlike dispose in onDestroy.
        compositeDisposable.clear();
    }
}
