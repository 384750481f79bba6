/*
 * Shows one trip in the base trip detail screen with this app's changes: onCreate binds extra
 * views, sets fonts, wires the trip and vehicle tabs and fills the vehicle fields, and showTrip
 * rewrites the header text after the base version has run. The header gets a duration, a distance
 * in km or miles, and start and end times labelled today, yesterday or a full date.
 * setTripInfoSelected switches between the two tabs and shows the trip type label; the view fields
 * bound in onCreate must be set before showTrip or the tab switch uses them.
 */
package za.co.lantetra.tawuniya.ui;

import app.ixviria.screens.HideTripDetailClickListener;
import app.ixviria.screens.ShowTripDetailClickListener;
import app.ui.list.TripSummaryAdapter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.ixviria.adapters.TripAdapter;
import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.ixviria.types.groups.TripLabel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import za.co.lantetra.tawuniya.R;

public class TawTripDetailActivity extends TripDetailActivity {

    /**
     * All of these view fields are null until onCreate binds them.
     */
    public TextView startLocation, endLocation, startTime, endTime, distanceAndTime;
    public LinearLayout mainFolder;
    public ImageView mapNavigationLeft, mapNavigationRight;
    public LinearLayout firstLine, secondLine, thirdLine;
    public TextView tripInfoTab, vehicleInfoTab, registrationValue, makeValue, modelValue, tripTypeValue;
    public View tripInfoContainer, vehicleInfoContainer;

    @Override
    public TripAdapter getTripAdapter() {
        return new TripSummaryAdapter(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The layout holding these ids must be in place once super.onCreate returns, because this
        // method never sets a content view itself.
        super.onCreate(savedInstanceState);
        firstLine = findViewById(R.id.first_line);
        secondLine = findViewById(R.id.second_line);
        thirdLine = findViewById(R.id.third_line);
        mainFolder = findViewById(R.id.main_folder);
        mapNavigationLeft = findViewById(R.id.mapNavigationLeft);
        mapNavigationRight = findViewById(R.id.mapNavigationRight);
        startLocation = findViewById(R.id.locationStart);
        endLocation = findViewById(R.id.locationEnd);
        startTime = findViewById(R.id.startTime);
        endTime = findViewById(R.id.endTime);
        distanceAndTime = findViewById(R.id.distanceAndTime);

        Typeface sansTypeface = FontUtils.getSansTypeface(this);
        Typeface sansSemiBoldTypeface = FontUtils.getSansSemiBoldTypeface(this);
        startTime.setTypeface(sansTypeface);
        endTime.setTypeface(sansTypeface);
        distanceAndTime.setTypeface(sansTypeface);
        startLocation.setTypeface(sansSemiBoldTypeface);
        endLocation.setTypeface(sansSemiBoldTypeface);

        tripInfoTab = findViewById(R.id.trip_info);
        vehicleInfoTab = findViewById(R.id.vehicle_info);
        tripInfoContainer = findViewById(R.id.trip_info_container);
        vehicleInfoContainer = findViewById(R.id.vehicle_info_container);
        registrationValue = findViewById(R.id.registration_value);
        makeValue = findViewById(R.id.make_value);
        modelValue = findViewById(R.id.model_value);
        tripTypeValue = findViewById(R.id.trip_type_value);
        tripInfoTab.setOnClickListener(new ShowTripDetailClickListener(this));
        vehicleInfoTab.setOnClickListener(new HideTripDetailClickListener(this));
        // When the summary has no vehicle, the registration, make and model fields keep whatever
        // text the layout gave them.
        if(mProcessedTripSummary.vehicle!=null){
            registrationValue.setText(mProcessedTripSummary.vehicle.registration);
            makeValue.setText(mProcessedTripSummary.vehicle.make);
            modelValue.setText(mProcessedTripSummary.vehicle.model);
        }

        updatePersonalInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow acts like Back and the event is consumed; every other item goes
        // to the base class.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public ProcessedTripSummary showTrip(boolean isRealTime) {
        // The base class chooses and shows the trip first; everything below overwrites its header
        // views in this app's format and returns the same summary.
        ProcessedTripSummary pts = super.showTrip(isRealTime);
        setActionBarTitle(getString(R.string.trip_detail_screen_title));

        // The folder and both map arrows are hidden and the three text lines shown on every call.
        mainFolder.setVisibility(View.GONE);
        mapNavigationLeft.setVisibility(View.GONE);
        mapNavigationRight.setVisibility(View.GONE);

        firstLine.setVisibility(View.VISIBLE);
        secondLine.setVisibility(View.VISIBLE);
        thirdLine.setVisibility(View.VISIBLE);


        // Integer division truncates: 5,430,000 ms gives 5430 s, which is at least 3600, so the
        // hours format gets 1 and (5430 % 3600) / 60 = 30 minutes, while 59 s gets the
        // less-than-a-minute text.
        long durationInSeconds = mProcessedTripSummary.getDurationMillis()/1000;
        String duration;
        if (durationInSeconds < 60) {
            duration = getString(R.string.tripListDurationLessThanOneMinute);
        } else if (durationInSeconds < 60*60) {
            duration = CommonUtils.replaceArabicDigits(String.format(getString(R.string.tripListDurationMinutes), durationInSeconds / 60));
        } else {
            duration = CommonUtils.replaceArabicDigits(String.format(getString(R.string.tripListDurationHours), durationInSeconds / 3600,
                    (durationInSeconds % 3600 ) / 60));
        }

        // Tag-only trips skip this block, so the distance-and-time line keeps whatever text it
        // already held.
        if(!mProcessedTripSummary.tagOnly){
            double km = mProcessedTripSummary.distanceMapmatchedKm;
            String sDistance;
            // A negative distance gives the no-GPS text. Otherwise 10 km shown in miles becomes
            // 6.2137 and is formatted, and any value under 1 uses the literal text "< 1 mi" or "<
            // 1 km" rather than a string resource.
            if (km < 0)
                sDistance = getString(R.string.noGPSfound);
            else if (isMilesPreferred()) {
                double miles = km*0.62137;
                sDistance = miles < 1 ? "< 1 mi" : CommonUtils.replaceArabicDigits(String.format(getString(R.string.floatDistanceMiles), miles));
            } else {
                sDistance = km < 1 ? "< 1 km" : CommonUtils.replaceArabicDigits(String.format(getString(R.string.floatDistanceKm), km));
            }
            String sDistanceAndTime = getString(R.string.tripItemDistanceForDuration);
            sDistanceAndTime = String.format(sDistanceAndTime, sDistance, duration);
            distanceAndTime.setText(sDistanceAndTime);
        }

        SimpleDateFormat sdformat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        SimpleDateFormat stformat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Both formatters use the trip's own time zone, so dates and times read as local to the
        // trip rather than to the device.
        sdformat.setTimeZone(mProcessedTripSummary.tz);
        stformat.setTimeZone(mProcessedTripSummary.tz);
        String startText;String endText;
        if (mProcessedTripSummary.start != null) {
            startLocation.setText(mProcessedTripSummary.start.getLocality());
        }

        // today and yesterday stay in the device's default zone while startDate is moved to the
        // trip's zone. Yesterday is now minus one day, so on 1 January it falls on 31 December of
        // the prior year and the YEAR check still matches.
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar startDate = Calendar.getInstance();
        if (mProcessedTripSummary.start != null) {
            // Calling setTimeZone after setTime keeps the same instant and makes YEAR and
            // DAY_OF_YEAR read in the trip's zone.
            startDate.setTime(mProcessedTripSummary.start.ts);
            startDate.setTimeZone(mProcessedTripSummary.tz);
            if (startDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && startDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                    ) {
                // The " at " joiner is a fixed English literal, and the whole label is passed
                // through CommonUtils.replaceArabicDigits before it is shown.
                startText = CommonUtils.replaceArabicDigits(getString(R.string.today) + " at " + stformat.format(mProcessedTripSummary.start.ts));
                startTime.setText(startText);

            } else if (startDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                    && startDate.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                startText = CommonUtils.replaceArabicDigits(getString(R.string.yesterday) + " at " + stformat.format(mProcessedTripSummary.start.ts));
                startTime.setText(startText);

            } else {
                startText = CommonUtils.replaceArabicDigits(sdformat.format(mProcessedTripSummary.start.ts) + " at " + stformat.format(mProcessedTripSummary.start.ts));
                startTime.setText(startText);

            }
        }

        if (mProcessedTripSummary.end != null) {
            endLocation.setText(mProcessedTripSummary.end.getLocality());
            // The same Calendar is reused for the end time, so the start date's fields are
            // overwritten from here on.
            startDate.setTime(mProcessedTripSummary.end.ts);
            startDate.setTimeZone(mProcessedTripSummary.tz);
            if (startDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && startDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                    ) {
                endText = CommonUtils.replaceArabicDigits(getString(R.string.today) + " at " + stformat.format(mProcessedTripSummary.end.ts));
                endTime.setText(endText);

            } else if (startDate.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                    && startDate.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
                endText = CommonUtils.replaceArabicDigits(getString(R.string.yesterday) + " at " + stformat.format(mProcessedTripSummary.end.ts));
                endTime.setText(endText);

            } else {
                endText = CommonUtils.replaceArabicDigits(sdformat.format(mProcessedTripSummary.end.ts) + " at " + stformat.format(mProcessedTripSummary.end.ts));
                endTime.setText(endText);

            }
        }

        // Each showTrip call ends with the trip info tab selected.
        setTripInfoSelected(true);

        return pts;
    }

    /**
     * With selected true the trip container is shown and the trip tab highlighted; false does the
     * reverse. The hidden container becomes INVISIBLE rather than GONE, so it keeps its layout
     * space.
     */
    public final void setTripInfoSelected(boolean selected) {
        tripInfoTab.setSelected(selected);
        tripInfoTab.setTextColor(selected ? getResources().getColor(R.color.trip_info_selected) : getResources().getColor(R.color.trip_info));
        vehicleInfoTab.setTextColor(selected ? getResources().getColor(R.color.trip_info) : getResources().getColor(R.color.trip_info_selected));
        vehicleInfoTab.setSelected(!selected);
        vehicleInfoContainer.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        tripInfoContainer.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // The trip type is only refreshed when the trip tab is chosen; if there is no label for
        // the driveId, or the label's business flag is null, its container is hidden.
        if(selected) {
            TripLabel tripLabel = mModel.getTripManager().getDriveLabel(mProcessedTripSummary.driveId);
            if (tripLabel != null) {
                Boolean business = tripLabel.business;
                if (business != null) {
                    // business is unboxed only after the null check above; true shows the business
                    // string and false the personal one.
                    tripTypeValue.setText(business ? R.string.business : R.string.personal);
                    findViewById(R.id.trip_type_container).setVisibility(View.VISIBLE);
                } else findViewById(R.id.trip_type_container).setVisibility(View.GONE);
            } else findViewById(R.id.trip_type_container).setVisibility(View.GONE);
        }
    }
}
