/*
 * Binds family trip rows for an Android list, turning each DriveLink into one recycled row that
 * shows start time, distance and duration, a score or status, a transportation label and, outside
 * map view, a route thumbnail. getView hands each link to the DriveLink overload of fillView,
 * which binds loaded drives at once and otherwise fills the row later through an Observer
 * callback. The Drive overload of fillView builds or reuses a view holder and passes it to
 * configureHolder, which uses the date, distance and duration formatters and the rating and label
 * helpers. refresh must run before any row is bound, because it sets the today and yesterday
 * calendars, the distance unit and the format strings that formatting reads.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.groups.TripLabelVersion;
import com.talvario.ixviria.types.groups.Drive;
import com.talvario.ixviria.types.groups.DriveLink;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.FrontendUtilities;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.PolylineEncoding;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import io.reactivex.Observer;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Array adapter over DriveLink items whose backing list is also kept in mBaseData, so trimming
 * that list changes what the adapter reports.
 */
public class FamilyTripAdapter extends ArrayAdapter<DriveLink> {

    /**
     * Log tag used by CLog in the drive-loading error callback.
     */
    public static String TAG = "FamilyTripAdapter";

    /**
     * Both calendars are captured in refresh; rows label dates as today or yesterday against them
     * until refresh runs again.
     */
    public Calendar mToday;
    public Calendar mYesterday;
    /**
     * Set in refresh from the app's miles preference; formatDistance uses it to choose miles or
     * kilometres, and refresh uses it to choose the matching format string.
     */
    public boolean mShowMiles = false;
    public boolean mIsWiFiOnlyPreference = false;
    /**
     * Format string for distances of one unit or more, picked in refresh from the miles or
     * kilometre resource.
     */
    public String mFloatDistanceFormat;

    /**
     * mDateFormatter and mTimeFormatter are shared by every row, and formatDateTime changes their
     * time zone on each call.
     */
    public final DateFormat mDateFormatter;
    public final DateFormat mTimeFormatter;
    /**
     * GMT time formatter rebuilt in refresh to follow the device's 12- or 24-hour setting.
     */
    public DateFormat mTagOnlyTimeFormatter;
    /**
     * Turns a drive's start and end points into a place name for the location line; it is
     * refreshed together with this adapter.
     */
    public final GeocodeAdapter mGeocodeAdapter;

    public final DwApp mActivity;
    public final Model mModel;

    /**
     * Read from a boolean resource; when true the row background follows each trip's own label,
     * otherwise every row is colored as a driver trip.
     */
    public final boolean mTripListColorBackgroundByEffectiveLabel;

    /**
     * Cached on the first inflation in either fillView overload.
     */
    public LayoutInflater mInflater;
    /**
     * The same list given to the superclass; fillView trims items from its end when a drive is
     * outside the trip period.
     */
    public ArrayList<DriveLink> mBaseData;

    // The link each row view is still waiting on. Any later bind of that view replaces or clears it.
    private final Map<View, DriveLink> mPendingLinks = new WeakHashMap<>();

    /**
     * Replaced in the constructor by the thumbnail URL pattern resource; the pattern takes start
     * lon, start lat, end lon, end lat, the encoded route and the token, in that order.
     */
    private String MAPBOX_STATIC_API = "https://api.mapbox.com/v4/mapbox.streets/pin-l+32CD32(%f,%f),pin-l+DC143C(%f,%f),path-2+000000-1(%s)/auto/1200x300.png?access_token=%s";
    /**
     * Access token inserted as the last argument of the thumbnail URL pattern.
     */
    private final String MAPBOX_TOKEN;

    /**
     * The constructor builds the formatters and the geocoder before calling refresh, since refresh
     * also refreshes mGeocodeAdapter.
     */
    public FamilyTripAdapter(DwApp activity, ArrayList<DriveLink> data) {
        super(activity, R.layout.trip_summary2, data);
        mBaseData = data;
        // With automatic notify turned off, changes to the list do not redraw the list on their
        // own; fillView calls notifyDataSetChanged itself after trimming.
        setNotifyOnChange(false);
        mModel = activity.getModel();
        mActivity = activity;
        MAPBOX_TOKEN = activity.getString(R.string.mapbox_access_token);
        // Overwrites the field initializer, so the URL used for thumbnails comes from resources.
        MAPBOX_STATIC_API = activity.getString(R.string.trip_thumbmail_tile_server_url_pattern);
        mGeocodeAdapter = new GeocodeAdapter(activity);

        // Japanese locales get a day suffix after the day number; every other locale gets month
        // abbreviation and two-digit day.
        Locale locale = Locale.getDefault();
        if(locale.getCountry().equals("JP")){
            mDateFormatter = new SimpleDateFormat("MMM dd日",locale);
        }
        else {
            mDateFormatter = new SimpleDateFormat("MMM dd",locale);
        }
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, locale);

        final Resources res = activity.getResources();
        // Must be read before refresh, since configureHolder reads it for every row.
        mTripListColorBackgroundByEffectiveLabel = res.getBoolean(R.bool.tripListColorBackgroundByEffectiveLabel);

        // Sets today, yesterday, units and formats so rows can be formatted right after
        // construction.
        refresh();
    }

    /**
     * A nonzero status string resource wins over everything, hiding all three rating bars and the
     * battery icon and showing that text; otherwise a tag-only drive shows neither rating nor
     * status.
     */
    private void showHideRatingBar(int statusString, FamilyDriveHolder holder, UserTransportationMode effectiveLabel, Drive drive){
        if (statusString!=0) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.ratingBarMedium.setVisibility(View.GONE);
            holder.status.setText(mActivity.getString(statusString));
            holder.lowBattery.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            if(drive.tagOnly!=null && drive.tagOnly) {
                holder.ratingBar.setVisibility(View.GONE);
                holder.ratingBarLow.setVisibility(View.GONE);
                holder.ratingBarMedium.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
                holder.lowBattery.setVisibility(View.GONE);
            }else {
                holder.status.setVisibility(View.GONE);
                // Only driver trips get stars; one of three bars is shown by score band, e.g. a
                // score at or below RATING_LOW uses the low bar, a score above RATING_MEDIUM the
                // normal bar.
                if (effectiveLabel == UserTransportationMode.DRIVER) {
                    if(drive.starRating<=DwApp.RATING_LOW){
                        holder.ratingBarLow.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.GONE);
                        holder.ratingBarMedium.setVisibility(View.GONE);
                        holder.ratingBarLow.setRating(drive.starRating);
                        holder.status.setVisibility(View.GONE);
                    } else if(drive.starRating<=DwApp.RATING_MEDIUM){
                        holder.ratingBarMedium.setVisibility(View.VISIBLE);
                        holder.ratingBar.setVisibility(View.GONE);
                        holder.ratingBarLow.setVisibility(View.GONE);
                        holder.ratingBarMedium.setRating(drive.starRating);
                        holder.status.setVisibility(View.GONE);
                    } else {
                        holder.ratingBar.setRating(drive.starRating);
                        holder.ratingBar.setVisibility(View.VISIBLE);
                        holder.ratingBarLow.setVisibility(View.GONE);
                        holder.ratingBarMedium.setVisibility(View.GONE);
                        holder.status.setVisibility(View.GONE);
                    }
                } else {
                    // Non-driver trips show the no-score status text in place of stars.
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.status.setText(mActivity.getString(R.string.trip_status_no_score));
                    holder.status.setVisibility(View.VISIBLE);
                }
                // The battery icon is shown only when the stop reason string equals the
                // LOW_BATTERY enum name, and it is cleared otherwise because the row view is
                // reused.
                if (DriveStartStopMethod.LOW_BATTERY.name().equals(drive.stopReason)) {
                    holder.lowBattery.setVisibility(View.VISIBLE);
                } else {
                    holder.lowBattery.setVisibility(View.GONE);
                }

            }
        }

    }

    /**
     * Tag-only drives show the tag-only text and hide the image; others show the mode's name and
     * icon. The caller makes the image visible again first.
     */
    private void showTransportationLabel(FamilyDriveHolder holder, UserTransportationMode mode, UserTransportationMode colorMode, boolean isTagOnly){
        if(!isTagOnly) {
            if (holder.labelText != null) {
                holder.labelText.setText(getString(mode));
            }
            holder.labelImage.setImageResource(getImageResId(mode));
        } else {
            if(holder.labelText!=null){
                holder.labelText.setText(mActivity.getString(R.string.label_tag_only));
            }
            holder.labelImage.setVisibility(View.GONE);
        }

        // Only a non-tag-only row whose color mode is DRIVER gets the white background; every
        // other row gets the gray one.
        if(colorMode == UserTransportationMode.DRIVER && !isTagOnly){
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_white));
        }
        else{
            holder.container.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.list_shadow_gray));
        }
    }

    /**
     * Fills an existing holder for one drive; effectiveLabel may be null, in which case the label
     * is worked out from the drive. Map view sets only location, arrows and distance, while list
     * view also sets time, score, label and thumbnail.
     */
    public void configureHolder(FamilyDriveHolder holder, int position, final Drive drive, UserTransportationMode effectiveLabel, boolean isMapView) {

        // Tag-only drives show the no-phone text in place of a place name.
        if (holder.location != null) {
            if(drive.tagOnly!=null && drive.tagOnly){
                holder.location.setText(mActivity.getString(R.string.trip_status_no_phone_present));
            } else {
                // The geocoder is asked only after the drive reports geo sync; a null name hides
                // the line in the list but leaves an empty visible line in map view.
                final CharSequence locationName = drive.hasGeoSynched()
                        ? mGeocodeAdapter.getGeoLocation(drive.start, drive.end, GeocodeAdapter.Length.LONG)
                        : null;
                if (locationName != null) {
                    holder.location.setText(locationName);
                    holder.location.setVisibility(View.VISIBLE);
                } else if(isMapView){
                    holder.location.setText("");
                    holder.location.setVisibility(View.VISIBLE);
                }
                else {
                    holder.location.setVisibility(View.GONE);
                }
            }
        }

        if (holder.mapNavigationLeft!=null && holder.mapNavigationRight!=null) {
            if (isMapView) {
                // Arrows show only when a neighbour exists: at position 0 of 3 the left arrow is
                // invisible and the right one visible, at position 2 the reverse.
                holder.mapNavigationLeft.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                holder.mapNavigationRight.setVisibility(position < getCount() - 1 ? View.VISIBLE : View.INVISIBLE);
            } else {
                holder.mapNavigationLeft.setVisibility(View.GONE);
                holder.mapNavigationRight.setVisibility(View.GONE);
            }
        }

        // Nothing is written when the drive has no duration, so a reused row keeps its previous
        // text.
        if (holder.distanceForDuration != null) {
            final Long durationMillis = drive.getDurationMillis();
            if (durationMillis != null) {
                final String duration = formatDuration(durationMillis);
                // Tag-only drives show duration alone; others show the map-matched distance and
                // the duration.
                if(drive.tagOnly!=null && drive.tagOnly) {
                    String s = String.format(mActivity.getString(R.string.tripItemDistanceForDurationTagOnly), duration);
                    holder.distanceForDuration.setText(s);
                } else {
                    final String distance = formatDistance(drive.distanceMapmatchedKm);
                    String s = String.format(mActivity.getString(R.string.tripItemDistanceForDuration), distance, duration);
                    holder.distanceForDuration.setText(s);
                }
            }
        }

        // Hidden on every bind, since a reused row may have shown it before.
        holder.vehicleName.setVisibility(View.GONE);

        if (!isMapView) {

            // Tapping the battery icon shows a long toast explaining the low-battery stop.
            holder.lowBattery.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          Toast.makeText(mActivity, mActivity.getString(R.string.trip_low_battery_info), Toast.LENGTH_LONG).show();
                      }
                  }
            );

            if (holder.map != null) {

                // The drive's waypoints are polyline-encoded and then URL-encoded so they can be
                // placed in the thumbnail URL.
                String encodedRoute = URLEncoder.encode(PolylineEncoding.encode(drive.getWaypoints()));

                holder.mapContainer.setVisibility(View.VISIBLE);

                // A non-empty route loads the static map with the empty map as placeholder;
                // Locale.US keeps the coordinates written with dots as decimal separators.
                if (encodedRoute != null && !encodedRoute.isEmpty()) {
                    RequestBuilder thumbnailRequest = (RequestBuilder) Glide
                            .with(mActivity)
                            .load(String.format(Locale.US, MAPBOX_STATIC_API, drive.start.lon, drive.start.lat, drive.end.lon, drive.end.lat, encodedRoute, MAPBOX_TOKEN))
                            .placeholder(R.drawable.empty_map);
                    thumbnailRequest.into(holder.map);

                } else {
                    // We don't want to request map tile from mapbox that we know doesn't have data
                    Glide.with(mActivity).load(R.drawable.empty_map).into(holder.map);
                }
            }

            // A label passed by the caller takes priority over the one worked out from the drive's
            // data.
            final UserTransportationMode mode = (effectiveLabel != null) ? effectiveLabel : getEffectiveLabel(drive);

            if (drive.start != null && drive.start.ts != null) {
                // The start time is formatted in the drive's own time zone, built from its UTC
                // offset, with the colored span on.
                holder.startTime.setText(formatDateTime(drive.start.ts, true, FrontendUtilities.getTimeZomeFromOffset(drive.utc_offset)));
            } else {
                holder.startTime.setText("");
            }

            // Zero means no status text; it is set only for driver trips, e.g. a user-labelled
            // stop gives the stopped-manually text, and a non-tag-only drive with a null or
            // negative score gives the insufficient-data text.
            int statusString = 0;
            if (mode == UserTransportationMode.DRIVER) {
                if (DriveStartStopMethod.USER_LABEL.name().equals(drive.stopReason)) {
                    statusString = R.string.trip_status_no_score_stopped_manually;
                } else if (drive.tagOnly == null || !drive.tagOnly) {
                    if (drive.starRating == null || drive.starRating < 0) {
                        statusString = R.string.trip_status_no_score_insufficient_data;
                    }
                }
            }
            showHideRatingBar(statusString, holder, mode, drive);
            // Selection is not used in these rows, so the listener from any earlier bind is
            // removed and the checkbox area hidden.
            holder.checkBox.setOnClickListener(null);
            holder.checkBoxContainer.setVisibility(View.GONE);
            if (mode != null) {
                // Made visible before showTransportationLabel because a tag-only bind earlier may
                // have hidden it on this reused view.
                holder.labelImage.setVisibility(View.VISIBLE);
                // When the resource flag is off, every row is colored as DRIVER, so only tag-only
                // rows turn gray.
                UserTransportationMode colorMode = mTripListColorBackgroundByEffectiveLabel ? mode : UserTransportationMode.DRIVER;
                showTransportationLabel(holder, mode, colorMode, drive.tagOnly!=null && drive.tagOnly);
            } else {
                holder.labelImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Binds a loaded drive with no preset label.
     */
    public View fillView(Drive drive, View converterView, ViewGroup parent, int position, boolean isMapView) {
        return fillView(drive, converterView, parent, position, null, isMapView);
    }

    /**
     * Builds date, the at string and time, using today or yesterday when the drive's day matches.
     * The time zone is set after setTime, so the year and day compared come from the drive's zone.
     */
    public CharSequence formatDateTime(Date d, boolean withColor, final TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.setTimeZone(timeZone);

        String date;
        if (calendar.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)&&calendar.get(Calendar.DAY_OF_YEAR)==mToday.get(Calendar.DAY_OF_YEAR)) {
            date = mActivity.getString(R.string.today);
        } else if (calendar.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR)&&calendar.get(Calendar.DAY_OF_YEAR)==mYesterday.get(Calendar.DAY_OF_YEAR)) {
            date = mActivity.getString(R.string.yesterday);
        } else {
            // The shared formatters take on this drive's zone on every call, so each row is
            // formatted in its own zone.
            mDateFormatter.setTimeZone(timeZone);
            date=mDateFormatter.format(d);
        }

        mTimeFormatter.setTimeZone(timeZone);
        String display = date + ' ' + mActivity.getString(R.string.at) + ' ' + mTimeFormatter.format(d);

        if (withColor) {
            SpannableString spannableString = new SpannableString(display);
            // Colors the two characters that follow the date and its space, e.g. with a
            // five-letter date the span covers positions 6 to 8.
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), date.length() + 1, date.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }
        return display;

    }

    /**
     * Negative distance means no GPS and yields that text. 10 km in miles is 10 × 0.62137 = 6.2137
     * mi, formatted and with Arabic digits replaced; 1.5 km in miles is 0.93, which yields the
     * under-one-mile text.
     */
    public String formatDistance(final double distanceKm) {
        if (distanceKm < 0) {
            return mActivity.getString(R.string.noGPSfound);
        } else if (mShowMiles){
            // convert to miles
            double distanceMi = distanceKm * 0.62137;
            if (distanceMi < 1) {
                return "< 1 mi";
            } else {
                return CommonUtils.replaceArabicDigits(String.format(mFloatDistanceFormat, distanceMi));
            }
        } else {
            if (distanceKm < 1) {
                return "< 1 km";
            } else {
                return CommonUtils.replaceArabicDigits(String.format(mFloatDistanceFormat, distanceKm));
            }
        }
    }

    /**
     * Uses whole seconds: 45,000 ms gives the under-a-minute text, 600,000 ms gives 10 minutes,
     * and 3,725,000 ms is 3725 s, which gives 1 hour and 2 minutes.
     */
    public String formatDuration(long durationMillis) {
        long seconds = durationMillis / 1000;
        if (seconds < 60) {
            return mActivity.getString(R.string.tripListDurationLessThanOneMinute);
        } else if (seconds < 3600) {
            final long minutes = seconds / 60;
            return String.format(mActivity.getString(R.string.tripListDurationMinutes), minutes);
        } else {
            final long hours = seconds / 3600;
            final long minutes = (seconds % 3600) / 60;
            return String.format(mActivity.getString(R.string.tripListDurationHours), hours, minutes);
        }
    }

    /**
     * Starts from DRIVER, replaced by the drive's classification label parsed from JSON with Gson.
     * A current label version stored in GroupManager for the drive's id then overrides both.
     */
    public UserTransportationMode getEffectiveLabel(Drive drive) {
        UserTransportationMode driveLabel = UserTransportationMode.DRIVER;
        if(drive.classificationLabel==null){
            driveLabel=UserTransportationMode.DRIVER;
        }else {
            driveLabel = GroupManager.get().getGson().fromJson(drive.classificationLabel, UserTransportationMode.class);
        }
        TripLabelVersion labelVersion = GroupManager.get().getTripLabels();
        UserTransportationMode label = labelVersion.hasDriveLabelVersion(drive.id) ? labelVersion.getDriveCurrentLabelVersion(drive.id).label.userTransportationMode : driveLabel;
        return label;
    }

    /**
     * Maps each mode to its icon; DRIVER and any mode not listed get the driver icon.
     */
    public int getImageResId(UserTransportationMode mode){

        switch(mode){
            case BUS:
                return R.drawable.bus_color;
            case TRAIN:
                return R.drawable.train_color;
            case BOAT:
                return R.drawable.boat_color;
            case PASSENGER:
                return R.drawable.passenger_color;
            case FOOT:
                return R.drawable.walking_color;
            case BIKE:
                return R.drawable.bike_color;
            case NOTCAR:
                return R.drawable.no_driving_icon;
            case PLANE:
                return R.drawable.plane_color;
            case MOTORCYCLE:
                return R.drawable.motorcycle_color;
            case OTHER:
                return R.drawable.other;
            case DRIVER:
            default:
                return R.drawable.driver_color;
        }
    }

    /**
     * Maps a mode to its display name. A null mode would throw in the switch, so configureHolder
     * calls this only with a non-null mode.
     */
    public String getString(UserTransportationMode mode){
        int stringId = 0;
        switch(mode){
            case BUS:
                stringId = R.string.label_bus;
                break;
            case TRAIN:
                stringId =  R.string.label_train;
                break;
            case BOAT:
                stringId = R.string.label_boat;
                break;
            case PASSENGER:
                stringId =  R.string.label_passenger;
                break;
            case FOOT:
                stringId =  R.string.label_foot;
                break;
            case BIKE:
                stringId =  R.string.label_bike;
                break;
            case NOTCAR:
                stringId =  R.string.label_not_a_car;
                break;
            case PLANE:
                stringId =  R.string.label_plane;
                break;
            case MOTORCYCLE:
                stringId =  R.string.label_motorcycle;
                break;
            case OTHER:
                stringId =  R.string.label_vehicle_other;
                break;
            case DRIVER:
                stringId =  R.string.label_driver;
                break;
        }
        return mActivity.getString(stringId);
    }

    /**
     * getItem returns a DriveLink, so this picks the overload that can wait for drive data; rows
     * in the list never have a preset label and are never map view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return fillView(getItem(position), convertView, parent, position, null, false);
    }

    /**
     * Call again when the day, the unit preference or the clock format may have changed; rows
     * bound earlier keep their old text until they are rebound.
     */
    public void refresh() {
        mToday = Calendar.getInstance();
        mYesterday = Calendar.getInstance();
        // Yesterday is today minus one calendar day, in the default time zone.
        mYesterday.add(Calendar.DATE, -1);

        mShowMiles = mActivity.isMilesPreferred();
        mIsWiFiOnlyPreference = mModel.getConfiguration().isUploadOnWifiOnly();

        if(mShowMiles) {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceMiles);
        }
        else {
            mFloatDistanceFormat = mActivity.getString(R.string.floatDistanceKm);
        }

        if(android.text.format.DateFormat.is24HourFormat(mActivity)){
            mTagOnlyTimeFormatter = new SimpleDateFormat("HH:mm 'GMT'",Locale.getDefault());
        }
        else{
            mTagOnlyTimeFormatter = new SimpleDateFormat("h:mm a 'GMT'",Locale.getDefault());
        }
        // The tag-only formatter always shows GMT time.
        mTagOnlyTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Keeps the geocoder in step with this adapter's refresh.
        mGeocodeAdapter.refresh();
    }

    /**
     * When the drive is outside the trip period, the list is cut after this row. The end index is
     * fixed at the start, so with 10 items at position 3 it removes 6 items from the end and then
     * notifies.
     */
    public View fillView(Drive drive, View convertView, ViewGroup parent, int position, UserTransportationMode mode, boolean isMapView) {
        if (GroupManager.get().isOutsideTripPeriod(drive)) {
            for (int i=position+1, n=getCount(); i<n; i++) {
                mBaseData.remove(mBaseData.size()-1);
            }
            notifyDataSetChanged();
        }

        if (convertView == null) {
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.family_trip_summary, parent, false);
        }
        // Binding a drive directly ends any wait this view had, so a late callback for an older
        // link will not overwrite it.
        mPendingLinks.remove(convertView);

        FamilyDriveHolder holder;
        // The holder is built once per inflated view and kept as its tag, so later binds skip the
        // findViewById lookups.
        if (convertView.getTag() != null) {
            holder = (FamilyDriveHolder) convertView.getTag();
        } else {
            holder = new FamilyDriveHolder();
            holder.lowBattery = (ImageView) convertView.findViewById(R.id.low_battery_icon);
            holder.startTime = (TextView) convertView.findViewById(R.id.driveStartTimeTextView);
            holder.notScoredView = (ImageView) convertView.findViewById(R.id.driveNotScoredView);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.driveRatingBar);
            holder.status = (TextView) convertView.findViewById(R.id.driveStatusTextView);
            holder.labelImage = (ImageView) convertView.findViewById(R.id.driveLabelImageView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.tripIsSelectedCheckBox);
            holder.checkBoxContainer = (LinearLayout) convertView.findViewById(R.id.driveLeftLayout);
            holder.ratingBarLow = (RatingBar)convertView.findViewById(R.id.driveRatingBarLow);
            holder.ratingBarMedium = (RatingBar)convertView.findViewById(R.id.driveRatingBarMedium);
            holder.container = (ViewGroup)convertView.findViewById(R.id.driveContainer);
            holder.vehicleName = (TextView) convertView.findViewById(R.id.driveVehicleName);
            holder.map = (ImageView) convertView.findViewById(R.id.map);
            holder.distanceForDuration = (TextView) convertView.findViewById(R.id.driveDistanceForDurationTextView);
            holder.location = (TextView) convertView.findViewById(R.id.driveLocationTextView);
            holder.mapNavigationLeft = (ImageView) convertView.findViewById(R.id.mapNavigationLeft);
            holder.mapNavigationRight = (ImageView) convertView.findViewById(R.id.mapNavigationRight);
            holder.mapContainer = (RelativeLayout) convertView.findViewById(R.id.map_container);
            convertView.setTag(holder);
        }

        // Called for both fresh and reused views, so configureHolder has to set or clear every
        // field it touches.
        configureHolder(holder, position, drive, mode, isMapView);

        return convertView;
    }

    /**
     * If the drive is not loaded yet, an inflated but unbound view is returned at once. The same
     * view is filled when the drive arrives, unless it has been bound to another row by then.
     */
    public View fillView(final DriveLink dLink, View convertView, final ViewGroup parent, final int position, final UserTransportationMode newLabel, final boolean isMapView) {
        // A drive that is already loaded is bound at once with the Drive overload.
        if (dLink.driveAvailable()) {
            final Drive drive = dLink.getDrive();
            return fillView(drive, convertView, parent, position, newLabel, isMapView);
        }
        if (convertView == null) {
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.family_trip_summary, parent, false);
        }
        // Starts loading, then records this link as the one the view is waiting on before
        // subscribing.
        dLink.pullDriveData();
        final View finalConvertView = convertView;
        mPendingLinks.put(finalConvertView, dLink);
        dLink.onDriveAvailable(new Observer<Drive>() {
            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable disposable) {
                // do nothing
            }

            @Override
            public void onNext(Drive value) {
                // Checks identity against the link recorded for this view; if the view was rebound
                // since, the map holds another link or none, and the result is dropped.
                if (mPendingLinks.get(finalConvertView) == dLink) {
                    fillView(value, finalConvertView, parent, position, newLabel, isMapView);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Exceptions are logged with the link's URL and stack trace; other throwables are
                // logged only by their text.
                if (e instanceof Exception) {
                    CLog.e(TAG, "Errors filling adapter view for " + dLink.getLinkedDriveUrl(), (Exception) e);
                }
                else {
                    CLog.e(TAG, e.toString());
                }
            }

            @Override
            public void onComplete() {
                // do nothing
            }
        });
        // The view comes back inflated but unbound; the row stays blank until onNext fills it.
        return finalConvertView;
    }
}
