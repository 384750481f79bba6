/*
 * Binds a list of Streak records to RecyclerView rows, each showing a streak category's name, icon
 * and best and current trip counts. The adapter picks one of two item layouts from the dashboard
 * flag. It passes that flag, the miles flag and a context into every StreakHolder it creates.
 * onBindViewHolder hands the Streak at a position to bindStreak. In the non-dashboard layout,
 * bindStreak also fills distance and duration totals and date ranges parsed from the streak's UTC
 * timestamps. The holder looks up and writes its extra views only when the dashboard flag is
 * false, so both places must stay keyed to the same flag.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.Streak;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class StreaksRecyclerAdapter extends RecyclerView.Adapter<StreaksRecyclerAdapter.StreakHolder> {

    // Logcat tag
    public final static String TAG = "StreaksRecyclerAdapter";

    /**
     * The list is held by reference, not copied, and getItemCount and onBindViewHolder read it
     * directly. Any change to it must be followed by one of the adapter's notify calls for the
     * rows to match.
     */
    private List<Streak> mStreaks;
    private Context mContext;
    /**
     * Selects the compact dashboard item layout and makes each holder skip every distance,
     * duration and timeframe field.
     */
    private boolean mIsDashboard;
    /**
     * When true, distances are converted from kilometres to miles and the miles format string is
     * used; each holder receives the value unchanged.
     */
    private boolean mShowMiles = false;

    public StreaksRecyclerAdapter(List<Streak> streaks, Context context, boolean isDashboard, boolean showMiles) {
        mStreaks = streaks;
        mContext = context;
        mIsDashboard = isDashboard;
        mShowMiles = showMiles;
    }

    @Override
    public StreaksRecyclerAdapter.StreakHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        // Both layouts must define the name, image and trip-count ids. Only the non-dashboard
        // layout needs the distance and timeframe ids, because bindStreak calls setText on those
        // views directly.
        if (mIsDashboard) {
            view = inflater.inflate(R.layout.streaks_item_dash, parent, false);
        } else {
            view = inflater.inflate(R.layout.streaks_item, parent, false);
        }
        // Inflation uses the parent's context, while bindStreak reads its strings from the
        // mContext given at construction.
        return new StreakHolder(view, mContext, mIsDashboard, mShowMiles);
    }

    @Override
    public void onBindViewHolder(StreaksRecyclerAdapter.StreakHolder holder, int position) {
        Streak streak = mStreaks.get(position);
        holder.bindStreak(streak);
    }

    @Override
    public int getItemCount() {
        // Throws if the list passed to the constructor was null.
        return mStreaks.size();
    }


    /**
     * Caches the row's views once at creation, so each rebind through bindStreak only sets text,
     * images and visibility.
     */
    public static class StreakHolder extends RecyclerView.ViewHolder {

        private TextView mStreakName;
        private TextView mNumTripsBest;
        private TextView mNumTripsCurrent;

        /**
         * These four stay null in dashboard mode, because the constructor looks them up only when
         * isDashboard is false.
         */
        private TextView mTotalDistanceTimeBest;
        private TextView mTotalDistanceTimeCurrent;
        private TextView mTimeframeBest;
        private TextView mTimeframeCurrent;
        private View mItemView;

        private Context context;
        private ImageView mStreakImage;
        private boolean isDashboard;
        private boolean showMiles;

        public StreakHolder(View itemView, Context context, boolean isDashboard, boolean showMiles) {
            super(itemView);

            // initialize UI elements
            mStreakImage = itemView.findViewById(R.id.streak_image);
            mStreakName = itemView.findViewById(R.id.streak_name);
            mNumTripsBest = itemView.findViewById(R.id.num_trips_best);
            mNumTripsCurrent = itemView.findViewById(R.id.num_trips_current);

            if (!isDashboard) {
                mTotalDistanceTimeBest = itemView.findViewById(R.id.total_distance_time_best);
                mTotalDistanceTimeCurrent = itemView.findViewById(R.id.total_distance_time_current);
                mTimeframeBest = itemView.findViewById(R.id.time_frame_best);
                mTimeframeCurrent = itemView.findViewById(R.id.time_frame_current);
            }

            this.context = context;
            this.isDashboard = isDashboard;
            this.showMiles = showMiles;
        }

        // update streak values depending on which streak it is
        public void bindStreak(Streak streak) {
            // Stays empty if the handle matches none of the five cases; it is used only in the
            // no-current-streak message.
            String smallStreakName = "";
            // A handle outside these five cases leaves the name and image untouched, so a recycled
            // row keeps those of the streak it last showed.
            switch (streak.handle) {
                case ACCELERATION:
                    mStreakName.setText(R.string.dash_streak_no_acceleration);
                    mStreakImage.setImageResource(R.drawable.streak_accel);

                    String acceleration = context.getString(R.string.mapTripLegendAcceleration);
                    smallStreakName = acceleration.toLowerCase();
                    break;
                case BRAKING:
                    mStreakName.setText(R.string.dash_streak_no_braking);
                    mStreakImage.setImageResource(R.drawable.streak_braking);

                    String braking = context.getString(R.string.mapTripLegendBraking);
                    smallStreakName = braking.toLowerCase();
                    break;
                case SPEEDING:
                    mStreakName.setText(R.string.dash_streak_no_speeding);
                    mStreakImage.setImageResource(R.drawable.streak_speeding);

                    String speeding = context.getString(R.string.mapTripLegendSpeeding);
                    smallStreakName = speeding.toLowerCase();
                    break;
                case CORNERING:
                    mStreakName.setText(R.string.dash_streak_no_cornering);
                    mStreakImage.setImageResource(R.drawable.streak_cornering);

                    String cornering = context.getString(R.string.mapTripLegendCornering);
                    smallStreakName = cornering.toLowerCase();
                    break;
                case DISTRACTION:
                    mStreakName.setText(R.string.dash_streak_no_distraction);
                    mStreakImage.setImageResource(R.drawable.streak_phone);

                    String phoneMotion = context.getString(R.string.mapTripLegendPhoneMotion);
                    smallStreakName = phoneMotion.toLowerCase();
                    break;
            }

            // set values that are the same for both dashboard and streaks fragments
            mNumTripsBest.setText(String.format(context.getString(R.string.dash_streak_numtrips), streak.best.tripCount));
            mNumTripsCurrent.setText(String.format(context.getString(R.string.dash_streak_numtrips), streak.current.tripCount));

            // set values that are specific to streaks fragment
            if (!isDashboard) {
                String bestStart = null;
                String bestEnd = null;
                String currentStart = null;
                // These flags are set only after the matching timestamps parse. They alone decide
                // whether each half of the row gets totals and dates or the empty message.
                boolean hasBest = false;
                boolean hasCurrent = false;

                // The quoted 'Z' is matched as a literal character, so the input time zone is set
                // to UTC explicitly. Output uses the default locale's month names, e.g. "Mar 4, 2021".
                SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                // total distance and time
                int bestDistance;
                if (showMiles) {
                    // Multiplying by 0.62137 converts kilometres to miles, and the result is
                    // rounded to a whole number: 16 km gives 9.94, shown as 10. Without miles, the
                    // distance is only rounded.
                    bestDistance = (int)Math.round(streak.best.distance * 0.62137);
                } else {
                    bestDistance = (int)Math.round((double) streak.best.distance);
                }
                // Math.round on a float returns an int and rounds halves up, so 12.5 becomes 13.
                int bestDuration = Math.round(streak.best.duration);

                int currentDistance;
                if (showMiles) {
                    currentDistance = (int)Math.round(streak.current.distance * 0.62137);
                } else {
                    currentDistance = (int)Math.round((double) streak.current.distance);
                }
                int currentDuration = Math.round(streak.current.duration);

                // Both parses share one try block. A ParseException in the best range skips the
                // current range too, leaving hasCurrent false. A failure on the end date after
                // bestStart is set still leaves hasBest false.
                try {
                    // getting timeframes
                    if (streak.best.tripCount > 0 && streak.best.startTs != null && streak.best.endTs != null) {
                        bestStart = format.format(inputFormat.parse(streak.best.startTs));
                        bestEnd = format.format(inputFormat.parse(streak.best.endTs));
                        hasBest = true;
                    }
                    // Only a start timestamp is needed, because the current streak's range always
                    // ends with the streaks_today text rather than a parsed date.
                    if (streak.current.tripCount > 0 && streak.current.startTs != null) {
                        currentStart = format.format(inputFormat.parse(streak.current.startTs));
                        hasCurrent = true;
                    }
                } catch (ParseException e) {
                    // The exception is only printed; the row then falls back to the no-best or
                    // no-current message.
                    e.printStackTrace();
                }

                // handle case when there are no streaks
                if (hasBest) {
                    int distanceRes;
                    if (showMiles) {
                        distanceRes = R.string.streaks_distance_time_miles;
                    } else {
                        distanceRes = R.string.streaks_distance_time_km;
                    }
                    mTotalDistanceTimeBest.setText(String.format(context.getString(distanceRes), bestDistance, bestDuration));
                    // The streaks_to format receives the two formatted dates in order, start then
                    // end.
                    mTimeframeBest.setText(String.format(context.getString(R.string.streaks_to), bestStart, bestEnd));
                    mTimeframeBest.setVisibility(View.VISIBLE);
                } else {
                    mTotalDistanceTimeBest.setText(R.string.streaks_no_best);
                    mTimeframeBest.setVisibility(View.GONE);
                }
                if (hasCurrent) {
                    int distanceRes;
                    if (showMiles) {
                        distanceRes = R.string.streaks_distance_time_miles;
                    } else {
                        distanceRes = R.string.streaks_distance_time_km;
                    }
                    mTotalDistanceTimeCurrent.setText(String.format(context.getString(distanceRes), currentDistance, currentDuration));
                    mTimeframeCurrent.setText(String.format(context.getString(R.string.streaks_to), currentStart, context.getString(R.string.streaks_today)));
                    mTimeframeCurrent.setVisibility(View.VISIBLE);
                } else {
                    // The lowercased legend name fills the message, for example the braking legend
                    // text in lower case for a braking streak.
                    mTotalDistanceTimeCurrent.setText(String.format(context.getString(R.string.streaks_no_current), smallStreakName));
                    mTimeframeCurrent.setVisibility(View.GONE);
                }
            }
        }
    }
}
