/*
 * Draws a dashboard card that shows driving points as a split bar (a driving segment, a booster
 * segment and a remaining segment). The bar is laid out with LinearLayout weights whose sum is the
 * points maximum, and text labels and optional distance and qualifying-trip figures sit around it.
 * createView must run first: it binds every view field, picks the distance format string and reads
 * the max and mid points from resources, and all three updateView overloads then rely on these.
 * The two overloads that take a DrivingPointsInfo draw fresh data and save the score and km values
 * they drew in PreferencesHelper. The CustomerType-only overload redraws from those saved values.
 * For fleet users, the info-only overload takes the maximum from the account's user summary,
 * fetching the summary first when it is absent.
 */
package com.talvario.ixviria.cards;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.DrivingPointsInfo;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.ixviria.util.PreferencesHelper;
import com.talvario.ixviria.util.ProcessedTripSummaryUtil;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.UserSummary;
import com.talvario.sdk.types.UserSummaryResponse;

import com.common.resources.util.MessageBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DrivingPointsCardManager extends DashboardCardManager {

    /**
     * Shared by every instance; formats the reset date as two-digit day and month and four-digit
     * year.
     */
    private static SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Days in a week, used by getNextSunday together with Calendar's Sunday-first day numbering.
     */
    private static int WEEK = 7;
    private LinearLayout valuesContainer;
    private LinearLayout lineContainer;
    private LinearLayout boosterContainer;
    private TextView maxValue;
    private TextView minValue;
    private TextView drivingBehaviourValue;
    private TextView boosterPointsValue;
    private TextView drivingScoreValue;
    private View drivingPointsLine;
    private View boosterPointsLine;
    private View otherPointsLine;
    private LinearLayout qualifyingTripsContainer;
    private boolean mShowMiles;
    private TextView distanceDriven;
    private TextView qualifyingTrips;
    /**
     * Holds one of four patterns (integer or decimal, miles or km) chosen in createView and passed
     * to every formatDistanceDashboard call.
     */
    private String mFloatDistanceFormat;
    /**
     * Bar total and the denominator of the overall score. It is read from resources in createView
     * and replaced by the user summary's maxScore on the fleet path of
     * updateView(DrivingPointsInfo).
     */
    private int maxPointsValue;
    /**
     * Cap of the driving part. The booster part is shown out of maxPointsValue minus this value,
     * so max 100 and mid 60 would show the booster out of 40.
     */
    private int midPointsValue;
    /**
     * Set in createView from a resource flag, and passed to formatDistanceDashboard along with the
     * chosen format.
     */
    private boolean isRoundDistanceEnable;

    /**
     * Hands the card layout to the base class; every view field below stays null until createView
     * binds it, so no updateView may run before createView.
     */
    public DrivingPointsCardManager() {
        super(R.layout.driving_points_dashboard_card);
    }

    /**
     * Calendar numbers days from Sunday as 1 to Saturday as 7, so adding 8 minus today's number
     * always lands on the next Sunday, a full week ahead when today is Sunday. For Wednesday,
     * which is 4, it adds 7 - 4 + 1 = 4 days.
     */
    private String getNextSunday() {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        int daysToNextWeek = WEEK - currentDay + 1;
        calendar.add(Calendar.DATE, daysToNextWeek);
        return ddMMyyyy.format(calendar.getTime());
    }

    @Override
    public View createView() {
        // Runs before any lookup, because the finds below and the later uses of mCardView depend
        // on the card view the base class sets up.
        super.createView();
        View view = getCardView();
        drivingBehaviourValue = view.findViewById(R.id.driving_behaviour_value);
        boosterPointsValue = view.findViewById(R.id.booster_points_value);
        TextView latest = view.findViewById(R.id.date_title);
        TextView extraTitle = view.findViewById(R.id.driving_score_title);
        drivingScoreValue = view.findViewById(R.id.driving_score_value);
        TextView drivingBehaviourTitle = view.findViewById(R.id.behaviour_label);
        TextView boosterPointsTitle = view.findViewById(R.id.points_label);
        minValue = view.findViewById(R.id.min_value);
        maxValue = view.findViewById(R.id.max_value);
        drivingPointsLine = view.findViewById(R.id.driving_point_sum);
        boosterPointsLine = view.findViewById(R.id.booster_point_sum);
        otherPointsLine = view.findViewById(R.id.other_sum);
        lineContainer = view.findViewById(R.id.line_container);
        valuesContainer = view.findViewById(R.id.values_layout);
        boosterContainer = view.findViewById(R.id.booster_layout);
        distanceDriven = view.findViewById(R.id.distance_driven);
        qualifyingTrips = view.findViewById(R.id.qualifying_trips);
        qualifyingTripsContainer = view.findViewById(R.id.qualifying_trips_view);
        // Bold is used for the date title and the three values; the regular face is used for
        // titles and the min and max labels.
        final Typeface mSansTypeface = FontUtils.getSansTypeface(mActivity);
        Typeface mSansBoldTypeface = FontUtils.getSansBoldTypeface(mActivity);
        latest.setTypeface(mSansBoldTypeface);
        drivingScoreValue.setTypeface(mSansBoldTypeface);
        boosterPointsValue.setTypeface(mSansBoldTypeface);
        drivingBehaviourValue.setTypeface(mSansBoldTypeface);
        extraTitle.setTypeface(mSansTypeface);
        drivingBehaviourTitle.setTypeface(mSansTypeface);
        boosterPointsTitle.setTypeface(mSansTypeface);
        minValue.setTypeface(mSansTypeface);
        maxValue.setTypeface(mSansTypeface);
        // The date title shows the current month and year through Android's DateFormat.
        latest.setText(DateFormat.format("MMM yyyy", new Date()));
        boolean isFleetUser = mModel.getConfiguration().isFleetUser();

        // Fleet users never see the points layout; everyone else gets it made visible.
        mCardView.findViewById(R.id.dashboard_points_layout).setVisibility(isFleetUser ? View.GONE : View.VISIBLE);
        mShowMiles = mActivity.isMilesPreferred();
        // Rounding on or off, crossed with miles or km, gives four possible format strings.
        isRoundDistanceEnable = mActivity.getResources().getBoolean(R.bool.isRoundDistanceEnable);
        if (isRoundDistanceEnable) {
            if (mShowMiles)
                mFloatDistanceFormat = mActivity.getString(R.string.intDistanceMiles);
            else
                mFloatDistanceFormat = mActivity.getString(R.string.intDistanceKm);
        } else {
            if (mShowMiles)
                mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceMiles);
            else
                mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceKm);
        }
        // With the trip-distance layout off, the date title is made visible instead; with it on,
        // the title keeps whatever visibility the layout file gives it.
        boolean showQualifyingTrips = mActivity.getResources().getBoolean(R.bool.enable_trip_distance_layout);
        if (showQualifyingTrips) {
            mCardView.findViewById(R.id.trips_distance_layout).setVisibility(View.VISIBLE);
        } else {
            latest.setVisibility(View.VISIBLE);
        }

        // These are defaults for the bar, and the fleet path of updateView(DrivingPointsInfo) may
        // later overwrite maxPointsValue.
        maxPointsValue = mActivity.getResources().getInteger(R.integer.max_driving_points);
        midPointsValue = mActivity.getResources().getInteger(R.integer.mid_driving_points);
        // Writes the max label now; updateView(DrivingPointsInfo) writes it again after it may
        // change maxPointsValue.
        MessageBuilder.setFormattedText(mActivity, R.string.number, new Object[]{maxPointsValue}, maxValue);

        // The reset notice appears only for fleet users when the resource flag allows it, and
        // names the coming Sunday from getNextSunday.
        if (isFleetUser && mActivity.getResources().getBoolean(R.bool.isDrivingScoreResetFleetEnable)) {
            TextView drivingScoreReset = view.findViewById(R.id.driving_score_reset);
            drivingScoreReset.setText(mActivity.getString(R.string.driving_score_reset_message, getNextSunday()));
            drivingScoreReset.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Draws from fresh data for the given customer type. The behaviour label shows user_score_km
     * truncated to an int out of midPointsValue, and the booster label shows score out of the
     * remainder.
     */
    @SuppressLint("SetTextI18n")
    public void updateView(DrivingPointsInfo drivingPointsInfo, CustomerType customerType) {
        MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                new Object[]{(int) drivingPointsInfo.user_score_km, midPointsValue}, drivingBehaviourValue);
        // Unlike the MessageBuilder call above, this one formats through getString and then passes
        // the text through CommonUtils.replaceArabicDigits.
        boosterPointsValue.setText(CommonUtils.replaceArabicDigits(mActivity.getString(R.string.out_of, drivingPointsInfo.score, maxPointsValue - midPointsValue)));
        PreferencesHelper preferencesHelper = new PreferencesHelper();
        // These stored values are what updateView(CustomerType) later reads back to redraw without
        // fresh data.
        preferencesHelper.putScore(drivingPointsInfo.score);
        preferencesHelper.putUserScoreKm(drivingPointsInfo.user_score_km);

        // Distance and qualifying trips are written only when the trip-distance layout is enabled;
        // the distance here comes from distance_km.
        if (mActivity.getResources().getBoolean(R.bool.enable_trip_distance_layout)) {
            String distanceInKMMiles = ProcessedTripSummaryUtil.formatDistanceDashboard(
                    mActivity.getString(R.string.noGPSfound),
                    drivingPointsInfo.distance_km,
                    mShowMiles,
                    mFloatDistanceFormat,
                    isRoundDistanceEnable);

            distanceDriven.setText(distanceInKMMiles);
            MessageBuilder.setFormattedText(mActivity, R.string.number,
                    new Object[]{drivingPointsInfo.user_score_trips}, qualifyingTrips);
        }

        // A null customer type is drawn like LANTETRA. Any other type matches neither branch
        // and leaves the bar unchanged. The bar's weight sum is maxPointsValue, so each segment's
        // width is its points. With max 100, km 50 and score 20, the segments are 50, 20 and 30.
        if (customerType == CustomerType.LANTETRA || customerType == null) {
            // The overall score is score plus user_score_km, cast to int after adding, so 20 plus
            // 50.7 shows 70.
            MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                    new Object[]{(int) (drivingPointsInfo.score + drivingPointsInfo.user_score_km), maxPointsValue},
                    drivingScoreValue);
            lineContainer.setWeightSum(maxPointsValue);
            valuesContainer.setWeightSum(maxPointsValue);
            drivingPointsLine.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (float) drivingPointsInfo.user_score_km));
            boosterPointsLine.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (float) drivingPointsInfo.score));
            // With score 30 and km 75 against max 100, the total 105 reaches the cap, so the
            // booster segment gets the end-of-bar background.
            if (drivingPointsInfo.score + drivingPointsInfo.user_score_km >= maxPointsValue) {
                boosterPointsLine.setBackgroundResource(R.drawable.end_points_max_background);
            }
            // The remaining segment takes whatever weight the driving and booster segments leave
            // of maxPointsValue.
            otherPointsLine.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (float) (maxPointsValue - drivingPointsInfo.user_score_km - drivingPointsInfo.score)));

            // The min and max labels take weights midPointsValue and maxPointsValue minus it, the
            // same split that the weight sums set above use.
            minValue.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            midPointsValue));

            maxValue.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            maxPointsValue - midPointsValue));
        } else if (customerType == CustomerType.VITALITY_ACTIVE) {
            // Shows only the driving part: the overall score becomes km out of midPointsValue. The
            // booster container turns INVISIBLE, so it keeps its space, while the booster and
            // remaining segments and the max label turn GONE and drop out of the weight split.
            MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                    new Object[]{(int) drivingPointsInfo.user_score_km, midPointsValue}, drivingScoreValue);
            boosterContainer.setVisibility(View.INVISIBLE);
            maxValue.setVisibility(View.GONE);
            boosterPointsLine.setVisibility(View.GONE);
            otherPointsLine.setVisibility(View.GONE);
            // With the weight sum shrunk to midPointsValue, the driving segment's width is its km
            // share of the mid cap alone.
            lineContainer.setWeightSum(midPointsValue);
            valuesContainer.setWeightSum(midPointsValue);
            drivingPointsLine.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (float) drivingPointsInfo.user_score_km));

            minValue.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            midPointsValue));
        }
        // This runs after the trip-distance block, so for a null type the distance text ends up
        // showing user_score_km formatted as a distance, replacing the distance_km text written
        // above.
        if (customerType == null) {
            distanceDriven.setText(ProcessedTripSummaryUtil.formatDistanceDashboard(
                    mActivity.getString(R.string.noGPSfound),
                    drivingPointsInfo.user_score_km,
                    mShowMiles,
                    mFloatDistanceFormat,
                    isRoundDistanceEnable));
        }
    }

    /**
     * Fleet users need the user summary. Without it, the method requests the summary and returns
     * without drawing. Once the summary arrives, the view is redrawn with the info passed in.
     * The other callbacks leave the view as it was.
     */
    @SuppressLint("SetTextI18n")
    public void updateView(DrivingPointsInfo info) {
        boolean isFleetUser = mModel.getConfiguration().isFleetUser();

        // A fleet user's summary supplies maxPointsValue and the scores below, so drawing waits
        // until it is stored.
        if (isFleetUser && mModel.getAccountManager().getUserSummary() == null) {
            mModel.getAccountManager().pullUserSummary(Delay.NONE, new QueuedNetworkCallback<UserSummaryResponse>() {
                @Override
                public void post(UserSummaryResponse result) {
                    // Redrawing only once a summary is stored stops this call from going straight
                    // back into another request.
                    if (mModel.getAccountManager().getUserSummary() != null) {
                        updateView(info);
                    }
                }

                @Override
                public void deauthorized(UserSummaryResponse result) {
                }

                @Override
                public void enqueued() {
                }

                @Override
                public void skipped() {
                }
            });

            return;
        }

        // The summary is non-null here for fleet users, since the branch above returned otherwise.
        if (isFleetUser) {
            maxPointsValue = mModel.getAccountManager().getUserSummary().maxScore;
        } else {
            maxPointsValue = mActivity.getResources().getInteger(R.integer.max_driving_points);
        }
        midPointsValue = mActivity.getResources().getInteger(R.integer.mid_driving_points);
        // The qualifying trips container is hidden only for fleet users when the resource flag
        // says so, and is shown in every other case.
        qualifyingTripsContainer.setVisibility(isFleetUser && MessageBuilder.resolveBoolean(R.bool.hideQualifyingTripsForFleetUsers)
                ? View.GONE : View.VISIBLE);
        // The weight sums are reset here because maxPointsValue may have just changed.
        lineContainer.setWeightSum(maxPointsValue);
        valuesContainer.setWeightSum(maxPointsValue);

        MessageBuilder.setFormattedText(mActivity, R.string.number, new Object[]{maxPointsValue}, maxValue);
        // Here the behaviour label shows info.max_score, not user_score_km, out of midPointsValue.
        MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                new Object[]{(int) info.max_score, midPointsValue}, drivingBehaviourValue);
        MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                new Object[]{info.score, maxPointsValue - midPointsValue}, boosterPointsValue);

        UserSummary userSummary = mModel.getAccountManager().getUserSummary();
        float bonus, engine;

        // A negative fleet score is clamped to 0. That value sets the booster segment weight, and
        // the driving segment gets none, so the segments add up to the weight sum.
        if (isFleetUser) {
            bonus = userSummary.score >= 0 ? userSummary.score : 0.0f;
            engine = 0.0f;
        } else {
            // Outside the fleet, the driving segment's weight is info.max_score and the booster's
            // is info.score; max_score 45 and score 20 give a total of 65.
            engine = (float) info.max_score;
            bonus = info.score;
        }
        // For fleet users this falls back to 0 when the summary has no trip metrics.
        double distanceKm;  // user_score_km (not distance traveled)
        if (isFleetUser) {
            distanceKm = userSummary.tripMetrics != null ? userSummary.tripMetrics.userScoreKm : 0.0d;
        } else {
            distanceKm = info.user_score_km;
        }
        // The fleet total is the clamped bonus alone, truncated to int; otherwise it is score plus
        // max_score, cast after adding.
        int totalScore = isFleetUser ? (int) bonus : (int) (info.score + info.max_score);
        // A missing tripMetrics gives a fleet count of 0.
        int qualifyingTripCount = isFleetUser ? (userSummary.tripMetrics != null ? userSummary.tripMetrics.userScoreTrips : 0) : info.user_score_trips;
        PreferencesHelper preferencesHelper = new PreferencesHelper();
        // These saved values feed updateView(CustomerType); max_score is stored as an int even for
        // fleet users, whose bar does not use it.
        preferencesHelper.putScore(bonus);
        preferencesHelper.putUserScoreKm(distanceKm);
        preferencesHelper.putMaxScore((int) info.max_score);

        // Only the trip count depends on this flag; the distance text further down is always
        // written.
        if (mActivity.getResources().getBoolean(R.bool.enable_trip_distance_layout)) {
            MessageBuilder.setFormattedText(mActivity, R.string.number, new Object[]{qualifyingTripCount}, qualifyingTrips);
        }

        MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                new Object[]{totalScore, maxPointsValue}, drivingScoreValue);
        drivingPointsLine.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        engine));
        // Reaching or passing the cap gives the booster segment the end-of-bar background.
        if (totalScore >= maxPointsValue) {
            boosterPointsLine.setBackgroundResource(R.drawable.end_points_max_background);
        }
        // This equality holds only when totalScore is 0, as 100 - 0 = 100, and then the remaining
        // segment gets the full-bar background.
        if ((maxPointsValue - totalScore) == maxPointsValue) {
            otherPointsLine.setBackgroundResource(R.drawable.other_points_all_background);
        }
        boosterPointsLine.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        bonus));
        // The remaining segment's weight is maxPointsValue minus the total, so its width is the
        // points still missing.
        otherPointsLine.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        maxPointsValue - totalScore));

        minValue.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        midPointsValue));

        maxValue.setLayoutParams(
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        maxPointsValue - midPointsValue));

        // The distance shown is distanceKm, the user score km chosen above, formatted with the
        // pattern picked in createView.
        String distanceInKMMiles = ProcessedTripSummaryUtil.formatDistanceDashboard(
                mActivity.getString(R.string.noGPSfound),
                distanceKm,
                mShowMiles,
                mFloatDistanceFormat,
                isRoundDistanceEnable);
        distanceDriven.setText(distanceInKMMiles);
    }

    /**
     * Redraws from the score and km last saved by the other overloads, using the current
     * maxPointsValue and midPointsValue fields. Unlike the first overload, a null type matches
     * neither branch here, so only the two labels change.
     */
    @SuppressLint("SetTextI18n")
    public void updateView(CustomerType customerType) {
        PreferencesHelper preferencesHelper = new PreferencesHelper();
        double userScoreKm = preferencesHelper.getUserScoreKm();
        double score = preferencesHelper.getScore();

        MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                new Object[]{(int) userScoreKm, midPointsValue}, drivingBehaviourValue);
        MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                new Object[]{(int) score, maxPointsValue - midPointsValue}, boosterPointsValue);
        if (customerType == CustomerType.LANTETRA) {
            MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                    new Object[]{(int) (score + userScoreKm), maxPointsValue}, drivingScoreValue);
            lineContainer.setWeightSum(maxPointsValue);
            valuesContainer.setWeightSum(maxPointsValue);
            // The driving segment keeps its current measured height instead of MATCH_PARENT, and
            // its gravity centres it within the container.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    drivingPointsLine.getHeight(),
                    (float) userScoreKm);
            params.gravity = Gravity.CENTER;
            drivingPointsLine.setLayoutParams(params);
            boosterPointsLine.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (float) score));

            // The remaining weight is the maximum minus both saved values, so with max 100, km 50
            // and score 20 it is 30.
            otherPointsLine.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (float) (maxPointsValue - userScoreKm - score)));

            minValue.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            midPointsValue));

            maxValue.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            maxPointsValue - midPointsValue));
        } else if (customerType == CustomerType.VITALITY_ACTIVE) {
            // As in the first overload, only the driving part is shown, measured against
            // midPointsValue, and the booster and remaining parts are hidden.
            MessageBuilder.setFormattedText(mActivity, R.string.out_of,
                    new Object[]{(int) userScoreKm, midPointsValue}, drivingScoreValue);
            boosterContainer.setVisibility(View.INVISIBLE);
            maxValue.setVisibility(View.GONE);
            boosterPointsLine.setVisibility(View.GONE);
            otherPointsLine.setVisibility(View.GONE);
            lineContainer.setWeightSum(midPointsValue);
            valuesContainer.setWeightSum(midPointsValue);
            drivingPointsLine.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            (float) userScoreKm));

            minValue.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            0,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            midPointsValue));
        }
    }
}
