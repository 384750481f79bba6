package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.Streak;

import java.util.List;

/**
 * Lists streaks in the dashboard layout. Each row's view holder is kept in the view's tag.
 */
public class StreaksAdapter extends ArrayAdapter {

    // Logcat tag
    public static final String TAG = "StreaksAdapter";

    private Context context;
    private List<Streak> streaks;

    public StreaksAdapter(Context context, int resource, List<Streak> streaks) {
        super(context, resource, streaks);

        // Initialize
        this.context = context;
        this.streaks = streaks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Convenience object
        final Streak streak = streaks.get(position);

        // Did we pass in a view?
        View view = convertView;

        // Static class containing the UI elements of the list item
        StreaksHolder streaksHolder;

        // If no view was passed in, create one
        if (view == null) {
            // Use layout inflater to select proper layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This always inflates streaks_item_dash, whatever resource id was given to the
            // constructor.
            view = inflater.inflate(R.layout.streaks_item_dash, parent, false);
        }

        // If the item or its tag aren't set yet
        if ((view == null) || (view.getTag() == null)) {
            // Initialize streaks holder
            streaksHolder = new StreaksHolder();

            // Initialize UI elements
            streaksHolder.streakImage = (ImageView) view.findViewById(R.id.streak_image);
            streaksHolder.streakName = (TextView) view.findViewById(R.id.streak_name);
            streaksHolder.numTripsBest = (TextView) view.findViewById(R.id.num_trips_best);
            streaksHolder.numTripsCurrent = (TextView) view.findViewById(R.id.num_trips_current);

            // Tag item with new streaks holder
            view.setTag(streaksHolder);
        }

        // There's a holder with the UI elements
        else {
            // Get the holder
            streaksHolder = (StreaksHolder) view.getTag();
        }

        // UI updates for a specific streak (Acceleration, Braking, Speeding, Cornering, Distraction)
        streaksHolder.streakImage.setImageResource(R.drawable.streak_accel);

        switch (streak.handle) {
            case ACCELERATION:
                streaksHolder.streakName.setText(R.string.dash_streak_no_acceleration);
                break;
            case BRAKING:
                streaksHolder.streakName.setText(R.string.dash_streak_no_braking);
                streaksHolder.streakImage.setImageResource(R.drawable.streak_braking);
                break;
            case SPEEDING:
                streaksHolder.streakName.setText(R.string.dash_streak_no_speeding);
                streaksHolder.streakImage.setImageResource(R.drawable.streak_speeding);
                break;
            case CORNERING:
                streaksHolder.streakName.setText(R.string.dash_streak_no_cornering);
                streaksHolder.streakImage.setImageResource(R.drawable.streak_cornering);
                break;
            case DISTRACTION:
                streaksHolder.streakName.setText(R.string.dash_streak_no_distraction);
                streaksHolder.streakImage.setImageResource(R.drawable.streak_phone);
                break;
        }
        // The same format string is used for the best and the current trip count.
        streaksHolder.numTripsBest.setText(String.format(context.getString(R.string.dash_streak_numtrips), streak.best.tripCount));
        streaksHolder.numTripsCurrent.setText(String.format(context.getString(R.string.dash_streak_numtrips), streak.current.tripCount));

        // Return the view of the requested layout item
        return view;
    }

    // UI elements of a streak's data
    public static class StreaksHolder {
        public ImageView streakImage;
        public TextView streakName;
        public TextView numTripsBest;
        public TextView numTripsCurrent;

        /**
         * The constructor is private, so only the enclosing adapter creates holders.
         */
        private StreaksHolder() {}
    }
}
