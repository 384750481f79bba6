/*
 * Fills a driving-score dashboard panel from a user response, a vehicle entry, or nothing at all.
 * The constructor looks up every view once from the parent and sets the two fixed labels. Each set
 * call writes the overall score, distance and trips in the fill colour. It then picks the
 * speedometer text, colour and wheel image from a secondary score, showing a dash when that score
 * is zero. Both data setters fall back to setEmpty on null. setEndDateProgram separately controls
 * the status caption, whether the overall score is visible and, when a resource flag is on, the
 * speedometer caption.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.response.EndProgramResponse;
import com.talvario.ixviria.api.response.UserResponse;
import com.talvario.ixviria.api.response.VehiclesResponse;
import com.talvario.sdk.types.Team;
import com.talvario.sdk.types.UserSummary;

public class AvisDashScoreAdapter implements DashScoreAdapterIF {
    private Context mContext;
    private TextView rentalScoreValueTextView;
    private TextView speedoScoreTextView;
    private TextView speedoLabel;
    private ImageView speedoScoreImageView;
    private TextView scoredDistanceValue;
    private TextView scoredTripsValue;
    private TextView endDateTextView;
    /**
     * Compared with the program status in setEndDateProgram; a match hides the overall score.
     */
    private static final String HISTORIC = "HISTORIC";
    /**
     * Every view is resolved here and kept for the adapter's life, so the parent must already
     * contain all these ids; the setters never look views up again.
     */
    public AvisDashScoreAdapter(Context context, View parent) {
        mContext = context;

        this.speedoScoreImageView = (ImageView) parent.findViewById(R.id.speedoScoreImageView);
        this.scoredDistanceValue = (TextView) parent.findViewById(R.id.scored_distance_value);
        this.scoredTripsValue = (TextView) parent.findViewById(R.id.scored_trips_value);
        this.speedoScoreTextView = (TextView) parent.findViewById( R.id.speedoScoreTextView );
        this.rentalScoreValueTextView = (TextView) parent.findViewById( R.id.rentalScoreValue );
        this.speedoLabel = parent.findViewById(R.id.speedo_label);
        this.endDateTextView = parent.findViewById(R.id.endDateStatus);


        ((TextView) parent.findViewById(R.id.scored_distance_label)).setText(mContext.getString(R.string.avis_dashboard_score_km));
        ((TextView) parent.findViewById(R.id.scored_trips_label)).setText(mContext.getString(R.string.avis_dashboard_score_trips));
    }
    /**
     * Buckets a score by tens into the dashboard_colors array, e.g. 73 gives index 7 and 5 gives
     * index 0. rawColor is only the default that getColor returns when that entry holds no colour.
     * The TypedArray is recycled before returning, so none is held between calls.
     */
    private int getColor(int value, int rawColor){
        TypedArray images = mContext.getResources().obtainTypedArray( R.array.dashboard_colors );

        int i = value / 10;

        rawColor =  images.getColor(i, rawColor);
        images.recycle();

        return rawColor;
    }
    /**
     * Uses the same tens bucketing as getColor, but on dashboard_images, so a score's colour and
     * wheel image come from the same index (e.g. 45 uses entry 4 of both arrays).
     */
    private Drawable getImage(int value){
        TypedArray images = mContext.getResources().obtainTypedArray( R.array.dashboard_images );

        int i = value / 10;

        Drawable drawable = images.getDrawable( i );
        images.recycle();
        return  drawable;


    }
    /**
     * The overall score is cast to int, so 87.9 shows as "87". Distance goes through
     * Double.toString and keeps its decimal part, so 12 km shows as "12.0".
     */
    public void set( UserResponse response ) {
        if( response != null ){

            this.rentalScoreValueTextView.setText( Integer.toString((int) response.overall) );
            this.scoredDistanceValue.setText(Double.toString(response.km));
            this.scoredTripsValue.setText(Integer.toString(response.trips));
            int newColor = mContext.getResources().getColor( R.color.fill_dashboard_color );
            this.scoredDistanceValue.setTextColor(newColor);
            this.scoredTripsValue.setTextColor(newColor);
            this.rentalScoreValueTextView.setTextColor( newColor );

            // A roads score of zero counts as no data: a dash in the empty colour and the
            // no-rental wheel. The vehicle setter uses the step_none wheel for the same case.
            if (response.roads == 0){
                this.speedoScoreTextView.setText( "-" );
                int color = mContext.getResources().getColor( R.color.empty_dashboard_color );
                this.speedoScoreTextView.setTextColor( color);
                this.speedoScoreImageView.setImageResource( R.drawable.icn_wheel_dashboard_no_rental );
            }else{
                this.speedoScoreTextView.setText( Integer.toString( (int) response.roads ) );
                int color = mContext.getResources().getColor( R.color.empty_dashboard_color );
                // The empty colour is only the fallback for getColor; the real colour comes from
                // the score's bucket.
                this.speedoScoreTextView.setTextColor( getColor( (int) response.roads, color) );
                this.speedoScoreImageView.setImageDrawable( getImage( (int) response.roads ));
            }



        } else{
            setEmpty();
        }
    }
    /**
     * Resets every value to a placeholder in the empty colour and also greys speedoLabel. Neither
     * set method changes speedoLabel's colour, so it stays grey after a later set call.
     */
    public void setEmpty(){
        this.speedoScoreTextView.setText( "-" );
        this.rentalScoreValueTextView.setText("0");
        this.scoredDistanceValue.setText( "0" );
        this.scoredTripsValue.setText( "0" );
        this.rentalScoreValueTextView.setText( "0" );
        this.speedoScoreImageView.setImageResource( R.drawable.icn_wheel_dashboard_step_none );
        int color = mContext.getResources().getColor(R.color.empty_dashboard_color );
        this.speedoScoreTextView.setTextColor(color);
        this.rentalScoreValueTextView.setTextColor(color);
        this.scoredDistanceValue.setTextColor(color);
        this.scoredTripsValue.setTextColor(color);
        this.rentalScoreValueTextView.setTextColor( color );
        this.speedoLabel.setTextColor( color );
    }

    /**
     * This overload and setTeam have empty bodies, so calling them leaves the panel as it was.
     */
    @Override
    public void set(UserSummary summary) {

    }

    /**
     * Mirrors set(UserResponse) with vehicle fields: score is the overall value, distance and
     * trips fill the counters, and score_daily drives the speedometer.
     */
    public void set(VehiclesResponse.Vehicle vehicle) {
        if( vehicle != null ) {
            this.rentalScoreValueTextView.setText( Integer.toString((int) vehicle.score) );
            this.scoredDistanceValue.setText(Double.toString(vehicle.distance));
            this.scoredTripsValue.setText(Integer.toString(vehicle.trips));
            int newColor = mContext.getResources().getColor( R.color.fill_dashboard_color );
            this.scoredDistanceValue.setTextColor(newColor);
            this.scoredTripsValue.setTextColor(newColor);
            this.rentalScoreValueTextView.setTextColor( newColor );

            if (vehicle.score_daily == 0){
                this.speedoScoreTextView.setText( "-" );
                int color = mContext.getResources().getColor( R.color.empty_dashboard_color );
                this.speedoScoreTextView.setTextColor( color);
                this.speedoScoreImageView.setImageResource( R.drawable.icn_wheel_dashboard_step_none );
            }else{
                this.speedoScoreTextView.setText( Integer.toString( (int)vehicle.score_daily ) );
                int color = mContext.getResources().getColor( R.color.empty_dashboard_color );
                this.speedoScoreTextView.setTextColor( getColor( (int) vehicle.score_daily, color ) );
                this.speedoScoreImageView.setImageDrawable( getImage( (int) vehicle.score_daily ));
            }



        }else{
            setEmpty();
        }
    }

    @Override
    public void setTeam(Team team) {
    }

    public void setEndDateProgram(EndProgramResponse endProgramResponse) {
        // Without a result the caption falls back to the rental-score text, and the overall score
        // is made visible again. The method returns before the status or label logic runs.
        if (endProgramResponse == null || endProgramResponse.result == null){
            endDateTextView.setText(R.string.avis_dashboard_score_rental_score);
            rentalScoreValueTextView.setVisibility(View.VISIBLE);
            return;
        }

        EndProgramResponse.Result result = endProgramResponse.result;

        // Only a HISTORIC status hides the overall score. No other status sets it visible here, so
        // once hidden it stays hidden until a null response arrives.
        if (result.programStatus.equals(HISTORIC)){
            endDateTextView.setText(R.string.no_active_or_future_rental);
            rentalScoreValueTextView.setVisibility(View.GONE);
        }

        // The speedometer caption changes only when this resource flag is true. A monthly program
        // type gets the week-score text; any other type, including null, gets the today-score
        // text.
        boolean isDailyProgramType = mContext.getResources().getBoolean(R.bool.useDailyAndMonthlyProgramTypes);
        if (isDailyProgramType) {
            speedoLabel.setText(endProgramResponse.result.programType != null && endProgramResponse.result.programType.equals("AVIS_SAFE_DRIVE_MONTHLY")
                    ? mContext.getText(R.string.avis_dashboard_score_week_score)
                    : mContext.getText(R.string.avis_dashboard_score_today_score));
        }
    }
}
