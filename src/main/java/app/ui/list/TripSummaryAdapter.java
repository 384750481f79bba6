/*
 * Extends TripAdapter so the trip list can show two extra kinds of row besides ordinary trips.
 * fillView checks each summary in turn. A trip in the RECORDING state gets a banner with a live
 * elapsed-time subtitle. A summary whose driveId is the header marker string gets a clickable
 * header label. Anything else is drawn by the superclass. Each special row keeps its view
 * references in a holder stored as the view's tag, and the tag's type decides whether a recycled
 * view can be reused. Header taps reach headerClickListener through TripHeaderClickListener.
 */
package app.ui.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.ixviria.app.AppModelActivity;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.UserTransportationMode;

import java.util.Calendar;

public class TripSummaryAdapter extends TripAdapter {
    public interface HeaderClickListener {
        void onHeaderClick();
    }

    public static class HeaderViewHolder {
        public TextView headerLabel;

    }

    public static class RecordingBannerHolder {
        public TextView titleView;
        public TextView subtitleView;
        public ProgressBar progressBar;
    }

    /**
     * Called when the header label is tapped, so it must be set before a header row can be
     * clicked.
     */
    public HeaderClickListener headerClickListener;
    /**
     * Both calendars are shared by every fillView call and only hold meaningful values within a
     * single call.
     */
    public Calendar startCalendar = Calendar.getInstance();
    public Calendar nowCalendar = Calendar.getInstance();

    public TripSummaryAdapter(AppModelActivity activity) {
        super(activity);
    }

    @Override
    public View fillView(ProcessedTripSummary tripSummary, View convertView, ViewGroup parent,
      UserTransportationMode transportationMode, boolean is_care_mode_supported, boolean is_marketplace_access) {

        if (tripSummary.tripState == TripState.RECORDING) {

            View view = convertView;

            // A recycled view is reused only if its tag is a banner holder, because a header or
            // trip view lacks the banner's child views.
            if (convertView == null || !(convertView.getTag() instanceof RecordingBannerHolder)) {
                view = mInflater.inflate(R.layout.recording_banner_layout, parent, false);
            }

            RecordingBannerHolder holder;
            // A freshly inflated view has no tag yet, so the holder is built here and then saved
            // as the tag below.
            if (view.getTag() != null && view.getTag() instanceof RecordingBannerHolder) {
                holder = (RecordingBannerHolder) view.getTag();
            } else {
                holder = new RecordingBannerHolder();
                holder.titleView = (TextView) view.findViewById(R.id.tripBannerTitle);
                holder.subtitleView = (TextView) view.findViewById(R.id.tripBannerSubtitle);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.record_progress);
            }

            // A recording summary with a driveId shows the elapsed time. Without one, it shows the
            // not-recording texts and hides the progress bar.
            if (tripSummary.driveId != null) {
                holder.titleView.setText(R.string.trip_is_recording);
                holder.progressBar.setVisibility(View.VISIBLE);

                nowCalendar.setTimeInMillis(System.currentTimeMillis());
                startCalendar.setTimeInMillis(tripSummary.start.ts.getTime());
                String subtitleText = "";
                // elapsed time since the trip started, in whole minutes
                long elapsedMinutes = (nowCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()) / 60000;
                // For a trip started 95 minutes ago, hours is 1 and minutes is 35, giving "1 h 35
                // min". At exactly 120 minutes the text is "2 h " with no minute part.
                int hours = (int) (elapsedMinutes / 60);
                if (hours > 0) {
                    subtitleText = subtitleText + hours + " h ";
                }
                int minutes = (int) (elapsedMinutes % 60);
                // Under one minute in total is shown as "1 min". A trip under a minute old therefore never
                // shows an empty subtitle.
                if (minutes == 0 && hours == 0) {
                    subtitleText = subtitleText + "1 min";
                }
                if (minutes > 0) {
                    subtitleText = subtitleText + minutes + " min";
                }
                holder.subtitleView.setText(subtitleText);
            } else {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(R.string.trip_not_recording_title);
                holder.subtitleView.setText(R.string.trip_not_recording_subtitle);

                holder.progressBar.setVisibility(View.GONE);
            }

            view.setTag(holder);

            return view;

        } else if (tripSummary.driveId.equals("PROCESSED_TRIP_SUMMARY_HEADER")) {
            View view = convertView;
            if (convertView == null || !(convertView.getTag() instanceof HeaderViewHolder)) {
                view = mInflater.inflate(R.layout.item_trip_list_header, parent, false);

            }

            HeaderViewHolder holder;
            // re-use holder from previous layout inflation
            if (view.getTag() != null && view.getTag() instanceof HeaderViewHolder) {
                holder = (HeaderViewHolder) view.getTag();
            }

            // no holder yet, create holder and connect to views
            else {
                holder = new HeaderViewHolder();
                holder.headerLabel = (TextView) view.findViewById(R.id.labelTrips);
            }

            // A new listener is attached on every fill, whether the holder was reused or newly
            // made.
            holder.headerLabel.setOnClickListener(new TripHeaderClickListener(this));
            view.setTag(holder);

            return view;

        } else {
            return super.fillView(tripSummary, convertView, parent, transportationMode, is_care_mode_supported, is_marketplace_access);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three row kinds fillView can produce: the recording banner, the header and
        // the ordinary trip.
        return 3;
    }
}
