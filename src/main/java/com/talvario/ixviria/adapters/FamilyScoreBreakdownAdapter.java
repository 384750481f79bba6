/*
 * Fills a score breakdown layout for one drive. The constructor stores the drive and reads once
 * whether TW scoring applies. `fillViews` then uses that flag to fill three rows (night,
 * smoothness, roads) or five (braking, acceleration, cornering, speeding, phone motion), handing
 * each row's view, label string and star rating to `fillView`. `fillView` chooses the bar that
 * shows the rating, or a text value when there is no rating.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.types.groups.Drive;
import com.talvario.sdk.Model;

public class FamilyScoreBreakdownAdapter {

    public final Model mModel;
    public final Context mContext;
    public final Drive mTrip;
    public final boolean mIsTwScoring;



    public FamilyScoreBreakdownAdapter(DwApp activity, Drive mTrip){
        this.mModel = activity.getModel();
        this.mContext = activity;
        this.mTrip = mTrip;
        // Cached here, so `fillViews` keeps using the mode that was active when the adapter was
        // built.
        mIsTwScoring = mModel.getAccountManager().isTwScoring();
    }

    /**
     * `root` must be a breakdown row containing the key text, the three rating bars and the value
     * text view, or the lookups below return null.
     */
    private void fillView(View root, int header, float rating) {
        TextView tvRatingKey = (TextView) root.findViewById(R.id.scoreBreakdownRatingKey);
        tvRatingKey.setText(mContext.getString(header));
        RatingBar ratingBarH = (RatingBar) root.findViewById(R.id.scoreBreakdownValueRatingBar);
        RatingBar ratingBarL = (RatingBar) root.findViewById(R.id.scoreBreakdownValueRatingBarLow);
        RatingBar ratingBarM = (RatingBar) root.findViewById(R.id.scoreBreakdownValueRatingBarMedium);
        TextView tvValue = (TextView) root.findViewById(R.id.scoreBreakdownValueTextView);
            // A negative rating stands for no rating and takes the text branch. Any rating of zero
            // or above picks one bar by threshold and hides the other two and the text.
            if (rating >= 0) {
                // Both upper bounds are inclusive: a rating exactly equal to `DwApp.RATING_LOW`
                // uses the low bar, and one just above it, up to `RATING_MEDIUM`, uses the medium
                // bar.
                if (rating <= DwApp.RATING_LOW) {
                    ratingBarL.setRating(rating);
                    tvValue.setVisibility(View.INVISIBLE);
                    ratingBarH.setVisibility(View.INVISIBLE);
                    ratingBarM.setVisibility(View.INVISIBLE);
                    ratingBarL.setVisibility(View.VISIBLE);
                } else if (rating <= DwApp.RATING_MEDIUM) {
                    ratingBarM.setRating(rating);
                    tvValue.setVisibility(View.INVISIBLE);
                    ratingBarH.setVisibility(View.INVISIBLE);
                    ratingBarL.setVisibility(View.INVISIBLE);
                    ratingBarM.setVisibility(View.VISIBLE);
                } else {
                    ratingBarH.setRating(rating);
                    tvValue.setVisibility(View.INVISIBLE);
                    ratingBarM.setVisibility(View.INVISIBLE);
                    ratingBarL.setVisibility(View.INVISIBLE);
                    ratingBarH.setVisibility(View.VISIBLE);
                }
            } else {
                // Only the high bar is hidden in this branch; the low and medium bars keep
                // whatever visibility they already had.
                tvValue.setVisibility(View.VISIBLE);
                ratingBarH.setVisibility(View.INVISIBLE);
            }
    }

    public void fillViews(View root) {
        if(mIsTwScoring) {
            fillView(root.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyNight, mTrip.starRatingNight);
            fillView(root.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeySmoothness, mTrip.starRatingSmoothness);
            fillView(root.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyRoads, mTrip.starRatingRoads);
            // TW scoring has only three categories, so the last two rows are removed from the
            // layout rather than left blank.
            root.findViewById(R.id.scoreBreakdown4).setVisibility(View.GONE);
            root.findViewById(R.id.scoreBreakdown5).setVisibility(View.GONE);
        } else {
            // In this mode all five rows are filled, each from a separate star rating on the
            // drive.
            fillView(root.findViewById(R.id.scoreBreakdown1), R.string.scoreBreakdownKeyBreaking, mTrip.starRatingBrake);
            fillView(root.findViewById(R.id.scoreBreakdown2), R.string.scoreBreakdownKeyAccel, mTrip.starRatingAccel);
            fillView(root.findViewById(R.id.scoreBreakdown3), R.string.scoreBreakdownKeyCornering, mTrip.starRatingTurn);
            fillView(root.findViewById(R.id.scoreBreakdown4), R.string.scoreBreakdownKeySpeeding, mTrip.starRatingSpeeding);
            fillView(root.findViewById(R.id.scoreBreakdown5), R.string.scoreBreakdownKeyPhoneMotion, mTrip.starRatingPhoneMotion);
        }
    }

}
