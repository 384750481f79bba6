/*
 * Shows a rewards card whose horizontal bar chart plots the user's score against each reward
 * level's threshold, with body text naming the reward reached and the next reward date. createView
 * binds the views, reads the axis settings from resources and loads reward settings through
 * RewardsHelper, disabling the card when there are none. Each dashboard resume pulls the user
 * summary, and both the skipped path (cached summary) and the post path pass the score to onNext.
 * onNext rebuilds the chart and body, so createView must have run first.
 */
package com.talvario.ixviria.cards;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.RewardsHelper;
import com.talvario.ixviria.types.RewardSettings;
import com.talvario.ixviria.util.FrontendUtilities;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.UserSummary;
import com.talvario.sdk.types.UserSummaryResponse;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import app.listeners.cards.RewardsClickListener;
import app.listeners.cards.RewardsTileClickListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RewardsCardManager extends DashboardCardManager {
	public static final String TAG = "ActiveRewardsCardManager";

	/**
	 * Set in createView from RewardsHelper.settings(); onNext reads its rewardLevels and
	 * minimumDistanceKM, so it relies on this being non-null.
	 */
	public RewardSettings mRewardSettings = null;
	private TextView mBody;
	private HorizontalBarChart mChart;
	/**
	 * Bottom of both Y axes and the floor for the drawn bar, read from an integer resource in
	 * createView; the axis formatter below also compares against it.
	 */
	private int yAxisMin;
	private int yAxisLabelCount;



	public RewardsCardManager() {
		super(R.layout.rewards_card);
	}

	/**
	 * Returns the end of the reward interval that contains now, counting whole intervals from the
	 * program start. It returns null when the program hasn't started, has ended or the interval
	 * isn't positive, and a missing start counts as the epoch. Example: with a 7-day interval and
	 * now 10 days after start, 10/7 = 1, plus 1 gives 2, so the result is start + 14 days. Exactly
	 * 7 days after start also gives start + 14, since the boundary opens the new interval.
	 */
	private Date getNextRewardDate() {
		Date now = new Date(); // current system time

		Date programStartDateTime;
		final Date programEndDateTime;
		final int rewardIntervalInDays;
		programStartDateTime = RewardsHelper.settings().programStartDateTime;
        if (programStartDateTime == null) {
            programStartDateTime = new Date(0);
        }

		programEndDateTime = RewardsHelper.settings().programEndDateTime;
        rewardIntervalInDays = RewardsHelper.settings().rewardIntervalDays;
		if (programStartDateTime.after(now) ||
				(programEndDateTime != null && programEndDateTime.before(now)) ||
				rewardIntervalInDays <= 0) {
			CLog.e(TAG, "Invalid reward parameters: programStartDateTime=" + programStartDateTime +
					" programEndDateTime=" + programEndDateTime +
					" rewardIntervalInDays="+rewardIntervalInDays);
			return null;
		}

		// An int day count times a long millisecond value is evaluated in long arithmetic, so long
		// intervals don't overflow int.
		long interval = rewardIntervalInDays * TimeUnit.DAYS.toMillis(1);
		// compute the reward number based partly on integer division
		long rewardNumber = (now.getTime() - programStartDateTime.getTime()) / interval + 1; // next interval
		Date nextRewardDate = new Date(programStartDateTime.getTime() + rewardNumber*interval);
		CLog.v(TAG, "programStartDateTime=" + programStartDateTime + " nextRewardDate=" + nextRewardDate);

		return nextRewardDate;
	}

	@Override
	public View createView() {
		super.createView();
		View view = getCardView();
		TextView header = view.findViewById(R.id.card_title);
		mBody = view.findViewById(R.id.body);
		header.setTypeface(header.getTypeface(), Typeface.BOLD);

		view.setOnClickListener(new RewardsClickListener(this));
		mChart = view.findViewById(R.id.chart);
		yAxisMin = getActivity().getResources().getInteger(R.integer.rewardsYaxisMin);
		yAxisLabelCount = getActivity().getResources().getInteger(R.integer.rewardsYaxisLabelCount);

		// Settings are read only after init with the activity's model; a null result disables the
		// card.
		RewardsHelper.init(getActivity().getModel());
		mRewardSettings = RewardsHelper.settings();
		if (mRewardSettings == null) {
			setEnable(false);
		}

		// A view holds a single click listener, so this replaces the RewardsClickListener set
		// earlier.
		view.setOnClickListener(new RewardsTileClickListener(this));

		return view;
	}

	@Override
	public void onDashboardResumed() {
		super.onDashboardResumed();
		mModel.getAccountManager().pullUserSummary(Delay.OK, new QueuedNetworkCallback<UserSummaryResponse>() {
			@Override
			public void enqueued() {
				// wait for a post or a skipped
			}

			@Override
			public void skipped() {
				// A skipped pull falls back to the cached summary; without one, the chart is left
				// as it was.
				UserSummary summary = mModel.getAccountManager().getUserSummary();
				if (summary != null) {
					onNext(summary.score);
				}
			}

			@Override
			public void deauthorized(UserSummaryResponse result) {
			}

			@Override
			public void post(UserSummaryResponse result) {
				// The score sits in the response's user summary; a failed pull has none and counts
				// as 0.
				onNext(result.userSummary != null ? result.userSummary.score : 0f);
			}
		});
	}

	/**
	 * Rebuilds the chart from scratch for one score: a single bar, both Y axes fixed to
	 * yAxisMin..100, a base line and one labelled limit line per reward level. It then writes
	 * either the reward text or the no-reward text.
	 */
	public void onNext(final float score) {
		CLog.v(TAG, "score=" + score);

		ArrayList<BarEntry> barEntries = new ArrayList<>();
		// The bar never drops below the axis minimum, so it stays visible. With yAxisMin 50, a
		// score of 30 is drawn at 50, while the real score still decides the level below.
		float graphedScore = (score > yAxisMin) ? score : yAxisMin;
		barEntries.add(new BarEntry(0f, graphedScore));

		BarDataSet set = new BarDataSet(barEntries, null);
		set.setColor(ContextCompat.getColor(mActivity, R.color.rewards_card_bar_background));

		BarData barData = new BarData(set);
		barData.setBarWidth(9f);
		mChart.setData(barData);

		Legend legend = mChart.getLegend();
		legend.setEnabled(false); // hide legend

		// remove X axis labels and lines
		XAxis xAxis = mChart.getXAxis();
		xAxis.setDrawLabels(false);
		xAxis.setDrawGridLines(false);

		// settings for left
		YAxis yAxis = mChart.getAxisLeft();
		yAxis.setDrawGridLines(false);
		yAxis.setAxisMinimum(yAxisMin);
		yAxis.setAxisMaximum(100f);
		// Keeps the label count within 2..25: a resource value of 30 gives 25, and 1 gives 2.
		yAxis.setLabelCount(yAxisLabelCount > 25 ? 25 : (yAxisLabelCount < 2 ? 2 : yAxisLabelCount));
		yAxis.setDrawAxisLine(false);//removes the Y axis line
		yAxis.setDrawAxisLine(false);
		yAxis.setValueFormatter(new ScoreYAxisValueFormatter());

		// settings for right
		YAxis rightYAxis = mChart.getAxisRight();
		rightYAxis.setDrawGridLines(false);
		rightYAxis.setAxisMinimum(yAxisMin);
		rightYAxis.setAxisMaximum(100f);
		rightYAxis.setDrawLabels(false);

		// base line at the axis minimum
		LimitLine ll0 = new LimitLine(yAxisMin, null);
		ll0.setLineColor(Color.BLACK);
		ll0.setLineWidth(0.5f);
		yAxis.addLimitLine(ll0);

		RewardSettings.RewardLevels rewardLevel = null;
		String rewardText = null;
		// Starts above the 0..100 axis so the first level lowers it; with no levels it stays 1000
		// and the no-reward text is shown. The cast truncates, so a threshold of 59.5 becomes 59.
		int lowestThreshold = 1000;
		for (RewardSettings.RewardLevels level : mRewardSettings.rewardLevels) {
			float scoreThreshold = level.scoreThreshold;
			String rewardDescription = String.format(mActivity.getString(R.string.rewards_value_format), RewardsHelper.settings().rewardUnits, level.rewardAmount);
			LimitLine newLine = new LimitLine(scoreThreshold, rewardDescription);
			newLine.setLineColor(ContextCompat.getColor(mActivity, R.color.dark_gray_3));
			newLine.setLineWidth(2f);
			newLine.setTextColor(ContextCompat.getColor(mActivity, R.color.dark_gray_3));
			newLine.setTextSize(12f);
			yAxis.addLimitLine(newLine);

			// set the reward level according to the current score
			if (scoreThreshold < lowestThreshold) {
				lowestThreshold =  (int) scoreThreshold;
			}
			// A level is taken when the score reaches its threshold and that threshold is higher
			// than the threshold of the level currently held.
			if (score >= scoreThreshold && (rewardLevel == null || scoreThreshold > rewardLevel.scoreThreshold)) {
				// With thresholds 60, 80 and 90 and a score of 85, level 60 is taken, then
				// replaced by 80; 90 is never reached.
				rewardLevel = level;
				rewardText = rewardDescription;
			}
		}

		// disable description in graph
		mChart.setDescription(null);

		// animate the bar
		// The chart's animator drives phaseY from 0 to 1, so the bar grows to full height over
		// 2500 ms.
		mChart.animateY(2500, Easing.Linear);
		mChart.invalidate();

		// A null date forces the no-reward text even when a level was reached.
		Date nextRewardDate = getNextRewardDate();
		int minimumDistanceInKM = mRewardSettings.minimumDistanceKM;
		String unitType = mActivity.isMilesPreferred() ? mActivity.getString(R.string.settings_units_miles) : mActivity.getString(R.string.settings_units_km);
		// Kilometres are shown as the stored whole number; miles are converted and rounded to a
		// string by FrontendUtilities.
		String distance = mActivity.isMilesPreferred() ? FrontendUtilities.roundToString(FrontendUtilities.kilometersToMiles(minimumDistanceInKM)): Integer.toString(minimumDistanceInKM);
		String minimumDistanceText = mActivity.getString(R.string.rewards_min_distance_label, distance, unitType);

		String noRewardText = mActivity.getString(R.string.rewards_card_no_reward);
		if (score < lowestThreshold || rewardLevel == null || nextRewardDate == null) {
			mBody.setText(noRewardText);
		} else {
			String dateStr = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(nextRewardDate);

			String hasRewardText = mActivity.getString(R.string.rewards_card_has_reward);
			String simpleBody = String.format(Locale.getDefault(), hasRewardText,
					rewardText,
					dateStr,
					minimumDistanceText);
			// The resource string takes the reward text, the short localized date and the distance
			// text in that order, and is then parsed as HTML so any markup in it is rendered.
			mBody.setText(Html.fromHtml(simpleBody));
		}
	}


	// return the score label for values at the bottom of the Y axis
	public class ScoreYAxisValueFormatter implements IAxisValueFormatter{
		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			// With yAxisMin 50, labels at 50 and 51 show the score caption and 52 shows "52";
			// fractional values are truncated.
			return value <= yAxisMin+1 ? getActivity().getString(R.string.rewards_score) : ""+(int)value;
		}
	}
}
