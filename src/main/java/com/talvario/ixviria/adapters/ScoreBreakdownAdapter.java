/*
 * Fills a trip's score-breakdown rows from the per-category values of a ProcessedTripSummary,
 * showing each value either as a text score or on one of three rating bars. The constructor fixes
 * the scoring mode and whether stars apply to this trip. fillViews then picks which category goes
 * into each of five row views and calls fillView once per shown row. fillView chooses text or
 * stars from resources, the account's customer type and showStars, then sets the row's label,
 * value and the visibility of its text view and rating bars.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.AppModelActivity;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.UserTransportationMode;

import com.common.resources.util.MessageBuilder;

import java.util.Date;

public class ScoreBreakdownAdapter {

    @NonNull
    public final Context mContext;
    @NonNull
    public final Model mModel;
    @NonNull
    public final ProcessedTripSummary mTrip;
    /**
     * Read once from the account manager at construction; when true, fillViews fills three
     * categories instead of five.
     */
    public final boolean mIsTwScoring;
    /**
     * False only when stars are configured and the trip started strictly after the launch date
     * given to the constructor; fillView may then use a text score.
     */
    public final boolean showStars;

    /**
     * These three colours are used only by the text-score path of fillView and are resolved from
     * the application context each time an adapter is created.
     */
    private final int perfectTextColor = ContextCompat.getColor(DwApplication.getApplication(), R.color.trip_score_high_text_color);
    private final int pointDeductedTextColor = ContextCompat.getColor(DwApplication.getApplication(), R.color.trip_score_low_text_color);
    private final int noScoreTextColor = ContextCompat.getColor(DwApplication.getApplication(), R.color.trip_score_breakdown_no_score_text_color);

    /**
     * A null launch date, or a trip without a start timestamp, leaves stars on.
     */
    public ScoreBreakdownAdapter(@NonNull AppModelActivity activity, @NonNull ProcessedTripSummary trip, @Nullable Date vitalityActiveLaunchDate) {
        mModel = activity.getModel();
        mContext = activity;
        mTrip = trip;
        mIsTwScoring = mModel.getAccountManager().isTwScoring();
        boolean show = true;

        // When stars are configured, trips that start after the given date are not star rated
        if (MessageBuilder.getBooleanResource(R.bool.useStarsConfiguration)) {
            if (vitalityActiveLaunchDate != null && trip.start != null && trip.start.ts != null) {
                // Date.before is strict, so a trip starting exactly at the launch instant still
                // shows stars; with a launch at time 100 and a trip start at 200, before returns
                // true and stars are hidden.
                show = !vitalityActiveLaunchDate.before(trip.start.ts);
            }
        }
        showStars = show;
    }

    /**
     * Writes one row: the label from the string resource, and the value as text or on a rating bar
     * chosen by thresholds. In text mode 0 and -1 are special values; in star mode any negative
     * value means no rating.
     */
    private void fillView(@NonNull View view, @StringRes int key, float value) {
        TextView keyTextView = view.findViewById(R.id.scoreBreakdownRatingKey);
        keyTextView.setText(mContext.getString(key));
        RatingBar starHigh = view.findViewById(R.id.scoreBreakdownValueRatingBar);
        RatingBar starLow = view.findViewById(R.id.scoreBreakdownValueRatingBarLow);
        RatingBar starMedium = view.findViewById(R.id.scoreBreakdownValueRatingBarMedium);
        TextView deduct = view.findViewById(R.id.scoreBreakdownValueTextView);

        // Vitality members without stars get the sans typeface and a text score instead of stars
        if (mContext.getResources().getBoolean(R.bool.useSansTypeface)
                && (mModel.getAccountManager().getCustomerType() == CustomerType.LANTETRA
                || mModel.getAccountManager().getCustomerType() == CustomerType.VITALITY_ACTIVE) && !showStars) {
            Typeface sans = FontUtils.getSansTypeface(DwApplication.getApplication());
            keyTextView.setTypeface(sans);
            deduct.setTypeface(sans);
            deduct.setVisibility(View.VISIBLE);
            starMedium.setVisibility(View.GONE);
            starLow.setVisibility(View.GONE);
            starHigh.setVisibility(View.GONE);
            // These are exact float comparisons. Only exactly 0 counts as perfect and only exactly
            // -1 as no score; any other value, fractions included, is formatted into the
            // points-deducted string.
            if (value == 0) {
                deduct.setText(R.string.trip_score_perfect);
                deduct.setTextColor(perfectTextColor);
            } else if (value == -1.0) {
                deduct.setText(R.string.trip_score_no_score);
                deduct.setTextColor(noScoreTextColor);
            } else {
                deduct.setText(DwApplication.getApplication().getLocalizedContext().getString(R.string.trip_score_points_deducted, value));
                deduct.setTextColor(pointDeductedTextColor);
            }
        } else {
            // Note star rating < 0 means ignore. should not display
            if (!(value >= 0)) {
                // Also taken for NaN, since NaN >= 0 is false. Only the text view and the high bar
                // change here, so the low and medium bars keep the visibility they already had.
                deduct.setVisibility(View.VISIBLE);
                starHigh.setVisibility(View.INVISIBLE);
            } else if (value <= DwApp.RATING_LOW) {
                starLow.setRating(value);
                deduct.setVisibility(View.INVISIBLE);
                starHigh.setVisibility(View.INVISIBLE);
                starMedium.setVisibility(View.INVISIBLE);
                starLow.setVisibility(View.VISIBLE);
            } else if (value <= DwApp.RATING_MEDIUM) {
                starMedium.setRating(value);
                deduct.setVisibility(View.INVISIBLE);
                starHigh.setVisibility(View.INVISIBLE);
                starLow.setVisibility(View.INVISIBLE);
                starMedium.setVisibility(View.VISIBLE);
            } else {
                starHigh.setRating(value);
                deduct.setVisibility(View.INVISIBLE);
                starMedium.setVisibility(View.INVISIBLE);
                starLow.setVisibility(View.INVISIBLE);
                starHigh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The view must hold rows scoreBreakdown1 to scoreBreakdown5, and each row must hold the key
     * text, the three rating bars and the value text that fillView looks up.
     */
    public void fillViews(@NonNull View view) {
        if (mIsTwScoring) {
            // just 3 scores:
            fillView(view.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyNight, mTrip.starRatingNight);
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeySmoothness, mTrip.starRatingSmoothness);
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyRoads, mTrip.starRatingRoads);
            // hide other ones:
            view.findViewById(R.id.scoreBreakdown4).setVisibility(View.GONE);
            // Rows 4 and 5 are set to GONE rather than INVISIBLE, so they take no layout space.
            view.findViewById(R.id.scoreBreakdown5).setVisibility(View.GONE);
        } else {
            // Awareness replaces acceleration in the first row only for fleet users whose trip has
            // an awareness rating other than -1.
            boolean showAwareness = mModel.getConfiguration().isFleetUser() && mTrip.starRatingAwareness != -1.0f;

            // always show these 4 regardless of which account's viewing
            fillView(view.findViewById(R.id.scoreBreakdown1),
                    showAwareness ? R.string.scoreBreakDownDriverFocus : R.string.scoreBreakdownKeyAccel,
                    showAwareness ? mTrip.starRatingAwareness: mTrip.starRatingAccel);
            fillView(view.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeyBreaking, mTrip.starRatingBrake);
            fillView(view.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyCornering, mTrip.starRatingTurn);
            fillView(view.findViewById(R.id.scoreBreakdown4), R.string.scoreBreakdownKeySpeeding, mTrip.starRatingSpeeding);

            // A rating of -1 means no rating; with stars configured, passengers get no phone motion rating
            boolean twoStarRating = MessageBuilder.getBooleanResource(R.bool.useStarsConfiguration);
            // Passing -1 routes the row through fillView's no-score handling: the no-score text in
            // text mode, or the hidden high bar in star mode.
            fillView(view.findViewById(R.id.scoreBreakdown5), R.string.scoreBreakdownKeyPhoneMotion, (!twoStarRating || mModel.getTripManager().getEffectiveLabel(mTrip) != UserTransportationMode.PASSENGER) ? mTrip.starRatingPhoneMotion : -1.0f);
        }

    }

}
