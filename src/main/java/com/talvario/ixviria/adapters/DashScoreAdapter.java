/*
 * Drives a dashboard score panel from either a user summary or a team. The constructor finds every
 * widget once and fixes the label style and the miles-or-kilometres choice. `set` and `setTeam`
 * each pick the speedometer image and text colour, then call `setGauge`, which rotates the needle
 * and shows either the score or a no-score message. Trip and distance labels change only when trip
 * metrics are present, so otherwise they keep their earlier text.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Team;
import com.talvario.sdk.types.UserSummary;

public class DashScoreAdapter implements DashScoreAdapterIF {
    public static final String TAG = "DashScoreAdapter";
    public final DwApp mActivity;
    public final Context mContext;
    public final View mFragmentView;
    public final TextView mSpeedoScoreTextView;
    public final ImageView mSpeedo;
    public final Model mModel;
    public final TextView distance;
    public final TextView trips;
    public ImageView mGauge;
    public TextView mSpeedoLabel;
    /**
     * Read once in the constructor, so a later change to the miles preference is not seen by this
     * adapter.
     */
    private boolean showMiles;

    public DashScoreAdapter(DwApp activity, View fragmentView) {
        mContext = activity;
        mActivity = activity;
        mModel = activity.getModel();
        mFragmentView = fragmentView;
        mGauge = fragmentView.findViewById(R.id.speedoGaugeImageView);
        mSpeedoScoreTextView = fragmentView.findViewById(R.id.speedoScoreTextView);
        mSpeedoLabel = fragmentView.findViewById(R.id.speedo_label);
        mSpeedo = fragmentView.findViewById(R.id.speedoScoreImageView);
        // Under TW scoring the label text changes, and its size is set in raw pixels from a
        // dimension resource.
        if(activity.getModel().getAccountManager().isTwScoring()){
            mSpeedoLabel.setText(R.string.dash_your_score_tw);
            mSpeedoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, fragmentView.getResources().getDimension(R.dimen.dash_speedo_label_font_size));
        }

        showMiles = activity.isMilesPreferred();
        trips = fragmentView.findViewById(R.id.scored_trips_value);
        distance = fragmentView.findViewById(R.id.scored_distance_value);
    }

    @Override
    public void set(UserSummary summary) {
        // The image and colour are reset before `setGauge` on every call. This lets the zero-score
        // branch's colour override win, and lets a later nonzero score go back to `score_color`.
        mSpeedo.setImageResource(R.drawable.speedo);
        mSpeedoScoreTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.score_color));
        // A null summary only zeroes the gauge; the trip and distance labels keep whatever they
        // showed before.
        if (summary == null) {
            setGauge(0);
        } else {
            int score = Math.round(summary.score);
            setGauge(score);
            if (summary.tripMetrics != null) {
                boolean showCarfreeTrips = mActivity.getResources().getBoolean(R.bool.showNonCarTripsOnDashboard);
                if (showCarfreeTrips) {
                    trips.setText("" + summary.tripMetrics.carfreeTrips);
                } else {
                    trips.setText("" + summary.tripMetrics.userScoreTrips);
                }

                // With car-free trips enabled, the distance label holds the total trip count, not
                // a distance.
                if(showCarfreeTrips) {
                    distance.setText("" + summary.tripMetrics.totalTrips);
                } else {
                    int km = Math.round(summary.tripMetrics.userScoreKm);
                    if (showMiles) {
                        // Kilometres are rounded before the conversion, e.g. 10.4 km becomes 10,
                        // then 10 × 0.621371 = 6.21, shown as 6.
                        int miles = Math.round(km * 0.621371f);
                        distance.setText("" + miles);
                    } else {
                        distance.setText("" + km);
                    }
                }

            }

        }
    }

    public void setGauge(float score) {
        double _score = score;
        // the gauge moves in steps of 9.04 degrees per 4 score points
        float degrees = Double.valueOf(Math.floor(_score * 0.25)).intValue() * 9.04f;
        // For example, a score of 87 gives floor(21.75) = 21 steps × 9.04 = 189.84°, minus 135.8 =
        // 54.04°. A score of 0 to 3 leaves the needle at −135.8°.
        mGauge.setRotation(degrees + -135.8f);
        // Zero or below counts as no score: the gauge is hidden and a message at a smaller size
        // replaces the number.
        if (score > 0) {
            mSpeedoScoreTextView.setText(String.valueOf("" + Math.round(score)));
            mSpeedoScoreTextView.setTextSize(65);
            mGauge.setVisibility(View.VISIBLE);
        } else {
            mSpeedoScoreTextView.setText(mContext.getString(R.string.dash_streak_body_no_score));
            mSpeedoScoreTextView.setTextColor(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.tool_bar));
            mSpeedoScoreTextView.setTextSize(30);
            mGauge.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTeam(Team team) {
        // Teams always use the fleet image and the `tool_bar` colour, and always show scored trips
        // and distance, whatever the car-free setting.
        mSpeedo.setImageResource(R.drawable.speedo_fleet);
        mSpeedoScoreTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.tool_bar));
        if (team == null) {
            setGauge(0);
        } else {
            int score = Math.round(team.score);
            setGauge(score);
            if (team.tripMetrics != null) {
                trips.setText("" + team.tripMetrics.userScoreTrips);

                int km = Math.round(team.tripMetrics.userScoreKm);
                if (showMiles) {
                    int miles = Math.round(km * 0.621371f);
                    distance.setText("" + miles);
                } else {
                    distance.setText("" + km);
                }

            }

        }
    }
}
