/*
 * Turns processed trip summaries into recycled list rows. Each row shows the start time, distance
 * and duration, location, vehicle name, a static map image, a score, star rating or status text, a
 * transportation label and, during bulk edit, a selection checkbox. The constructor and refresh()
 * cache the today and yesterday calendars, the unit choice and the formatters that fillView and
 * the format methods read, so refresh() must run again when the day or a preference changes.
 * setBulkEdit creates or clears the set of selected trip ids. Row checkboxes write to that set,
 * and bulkEditClicked reads it to open the label grid dialog or an edit-trip fragment. Label
 * choices come back through listener classes that receive this adapter.
 */
package com.talvario.ixviria.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.talvario.ixviria.R;
import com.talvario.ixviria.app.AppModelActivity;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.EditTripFragment;
import com.talvario.ixviria.ui.EditTripActivity;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.ixviria.util.ProcessedTripSummaryUtil;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.ixviria.types.groups.TripLabel;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.UserTransportationMode;

import view.listeners.CancelClickListener;
import view.listeners.EditDismissListener;
import view.listeners.ImageErrorListener;
import view.listeners.LowBatteryInfoListener;
import view.listeners.ModeSelectListener;
import view.listeners.TripModeSelectListener;
import view.listeners.TripRowClickListener;
import com.google.android.gms.maps.MapsInitializer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Array adapter of trip summaries whose rows are built by fillView; automatic change notification
 * is switched off in the constructor.
 */
public class TripAdapter extends ArrayAdapter<ProcessedTripSummary> {

    public static String TAG = "TripAdapter";
    /**
     * Shared-preferences key for the epoch milliseconds at which the label dialog was last shown;
     * a stored 0 reads back as null.
     */
    public static String PREF_SHOWED_LABEL_DIALOG_TIME = "PREF_SHOWED_LABEL_DIALOG_TIME";
    /**
     * Shared-preferences key for the epoch milliseconds at which the recording dialog was last
     * shown; a stored 0 reads back as null.
     */
    public static String PREF_SHOWED_RECORDING_DIALOG_TIME = "PREF_SHOWED_RECORDING_DIALOG_TIME";

    /**
     * Copied from the activity's miles preference in refresh(); it chooses both the unit passed to
     * formatDistance and mFloatDistanceFormat.
     */
    public boolean mShowMiles = false;
    /**
     * Read from the upload-on-Wi-Fi-only setting in refresh(); for trips waiting for upload it
     * chooses between the Wi-Fi and the generic network status text.
     */
    public boolean mIsWiFiOnlyPreference = false;
    public final DateFormat mDateFormatter;
    public final DateFormat mTimeFormatter;
    /**
     * Rebuilt in refresh() in 12- or 24-hour style and fixed to GMT; formatTime uses it only for
     * tag-only trips.
     */
    public DateFormat mTagOnlyTimeFormatter;
    public final GeocodeAdapter mGeocodeAdapter;
    /**
     * Format string resource for miles or kilometres, picked in refresh() to match mShowMiles.
     */
    public String mFloatDistanceFormat;
    public final AppModelActivity mActivity;
    public LayoutInflater mInflater;
    public final Model mModel;
    /**
     * Snapshots taken by refresh(); formatDate and formatDateTime compare year and day of year
     * against them, so the words today and yesterday are relative to the last refresh, not to the
     * current clock.
     */
    public Calendar mToday;
    public Calendar mYesterday;
    /**
     * Resource flag: when true the label color argument is the effective label, otherwise the
     * classifier's label.
     */
    public final boolean mTripListColorBackgroundByEffectiveLabel;
    public final boolean mEnableBusinessPrivateLabels;
	/**
	 * Score text colors, resolved once in the constructor from the application context.
	 */
	private int perfectTextColor;
	private int pointDeductedTextColor;
	private int noScoreTextColor;
    /**
     * True between setBulkEdit(true) and setBulkEdit(false); it only affects the dialog body text.
     */
    public boolean mBulkActive = false;
    /**
     * Non-null only while bulk edit is active; a non-null set is what makes fillView show the
     * selection checkboxes.
     */
    public Set<String> mBulkEditTripIds;
    /**
     * Last bulk label dialog shown; setBulkEdit(false) dismisses it if it is still showing.
     */
    public Dialog bulkEditDialog;
    /**
     * Replaced with a new instance each time getTransportationDialog builds a dialog.
     */
    public TransportationModeAdapter mTransportationModeAdapter;
    
    /**
     * Sets up colors, formatters and resource flags, then calls refresh() so the date and unit
     * state exist before any row is bound.
     */
    public TripAdapter(final AppModelActivity activity) {
        super(activity, R.layout.trip_summary);
		perfectTextColor = ContextCompat.getColor(DwApplication.getApplication(), R.color.trip_score_high_text_color);
		pointDeductedTextColor = ContextCompat.getColor(DwApplication.getApplication(), R.color.trip_score_low_text_color);
		noScoreTextColor = ContextCompat.getColor(DwApplication.getApplication(), R.color.trip_score_no_score_text_color);
		// With this off, adding or removing items does not redraw the list; callers must call
		// notifyDataSetChanged themselves.
		setNotifyOnChange(false);
        mModel = activity.getModel();
        mActivity = activity;
        mGeocodeAdapter = new GeocodeAdapter(activity);

        // Japanese dates append the day character after the day number
        final Locale locale = Locale.getDefault();
        if (locale.getCountry().equals("JP")) {
            mDateFormatter = new SimpleDateFormat("MMM dd日", locale);
        } else {
            mDateFormatter = new SimpleDateFormat("MMM dd", locale);
        }
        // Short locale time style; its time zone is overwritten on every formatDateTime call.
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mTripListColorBackgroundByEffectiveLabel = activity.getResources().getBoolean(R.bool.tripListColorBackgroundByEffectiveLabel);
        mEnableBusinessPrivateLabels = activity.getResources().getBoolean(R.bool.enableBusinessPrivateLabels);
		// Prepares the maps library before any static map request is made for a row.
		MapsInitializer.initialize(activity.getApplicationContext());
        // Must come after mGeocodeAdapter is assigned, because refresh() calls
        // mGeocodeAdapter.refresh().
        refresh();
    }

	/**
	 * Same as the full overload with a null mode, so the effective label is looked up from the
	 * trip manager.
	 */
	public View fillView(ProcessedTripSummary driveSummary, View view, ViewGroup parent, boolean compactView, boolean isFirst) {
        return fillView(driveSummary, view, parent, null, compactView, isFirst);
    }
    
    /**
     * Binds one summary to a row, reusing the given view when it already carries a DriveHolder.
     * compactView skips the map, start time, rating, checkbox and label work and keeps only
     * location, score text, distance, vehicle name and the qualification overrides. A non-null
     * transMode replaces the trip manager's effective label.
     */
    public View fillView(ProcessedTripSummary driveSummary,
                         View view,
                         ViewGroup parent,
                         UserTransportationMode transMode,
						 boolean compactView,
                         boolean isFirst) {
        // The inflater may be null on a public field, so it is fetched again from the activity.
        if (mInflater == null) {
            mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // A recycled view tagged with some other object is discarded and a fresh row is inflated;
        // the newTripLayout flag picks which of the two row layouts is used.
        if (view == null
                || (view.getTag() != null && !(view.getTag() instanceof DriveHolder))) {
            // create a new view
            int r = mActivity.getResources().getBoolean(R.bool.newTripLayout) ? R.layout.new_trip_summary2:R.layout.trip_summary2;
            view = mInflater.inflate(r, parent, false);
        }

        final DriveHolder holder;
        // View lookups run once per inflated row; later binds reuse the holder stored as the view
        // tag.
        if(view.getTag() == null || !(view.getTag() instanceof DriveHolder)) {
            holder = new DriveHolder();

            holder.lowBattery = (ImageView) view.findViewById(R.id.low_battery_icon);
            holder.startTime = (TextView) view.findViewById(R.id.driveStartTimeTextView);
            holder.notScoredView = (ImageView) view.findViewById(R.id.driveNotScoredView);
            holder.ratingBar = (RatingBar) view.findViewById(R.id.driveRatingBar);
            holder.status = (TextView) view.findViewById(R.id.driveStatusTextView);
            holder.labelImage = (ImageView) view.findViewById(R.id.driveLabelImageView);
            holder.checkBox = (CheckBox) view.findViewById(R.id.tripIsSelectedCheckBox);
            holder.checkBoxContainer = (LinearLayout) view.findViewById(R.id.driveLeftLayout);
            holder.ratingBarLow = (RatingBar) view.findViewById(R.id.driveRatingBarLow);
            holder.ratingBarMedium = (RatingBar) view.findViewById(R.id.driveRatingBarMedium);
            holder.container = (ViewGroup) view.findViewById(R.id.driveContainer);
            holder.vehicleName = (TextView) view.findViewById(R.id.driveVehicleName);
            holder.mapImage = (ImageView) view.findViewById(R.id.mapImage);
            holder.mapProgress = (ProgressBar) view.findViewById(R.id.mapProgress);
            holder.distanceForDuration = (TextView) view.findViewById(R.id.driveDistanceForDurationTextView);
            holder.location = (TextView) view.findViewById(R.id.driveLocationTextView);
            holder.score = (TextView) view.findViewById(R.id.driveScoreTextView);
            holder.tripDetails = (TextView) view.findViewById(R.id.trip_details);
            holder.divider = view.findViewById(R.id.divider);

            // If either typeface fails to load, the exception is printed and the row keeps the
            // layout's default fonts.
            if(DwApplication.getApplication().getResources().getBoolean(R.bool.useSansTypeface)) {
                try{
                    Typeface myTypeface = FontUtils.getSansTypeface(mActivity);
                    Typeface myTypefaceBold = FontUtils.getSansSemiBoldTypeface(mActivity);
                    holder.vehicleName.setTypeface(myTypeface);
                    holder.location.setTypeface(myTypeface);
					holder.startTime.setTypeface(myTypefaceBold);
                    holder.distanceForDuration.setTypeface(myTypefaceBold);
                    holder.status.setTypeface(myTypefaceBold);
                    holder.score.setTypeface(myTypefaceBold);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            //tag with our holder
            view.setTag(holder);
        } else {
            holder = (DriveHolder) view.getTag();
        }

        // Runs before checkQualification, which may later replace the location text for tag-only
        // or unqualified trips.
        setLocation(holder, driveSummary, compactView);

        // Divider and details are only touched on full rows that contain both views, and their
        // visibility follows a resource flag.
        if (!compactView && holder.divider != null && holder.tripDetails != null) {
            if (!mActivity.getResources().getBoolean(R.bool.show_trip_details_in_trip_list)) {
                holder.divider.setVisibility(View.GONE);
                holder.tripDetails.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
                holder.tripDetails.setVisibility(View.VISIBLE);
            }
        }

        // Shown only for complete trips with a non-negative score. The cast truncates, so a score
        // of 87.9 shows as 87/100. In full rows showHideRatingBar may change this view again.
        if(holder.score != null) {
            if (driveSummary.score >= 0 && driveSummary.tripState == TripState.COMPLETE) {
                holder.score.setVisibility(View.VISIBLE);
                holder.score.setText(((int)driveSummary.score) + "/100");
            } else {
                holder.score.setVisibility(View.GONE);
            }
        }

        // Tag-only trips show duration alone; other trips also show distance, with the no-GPS text
        // passed to formatDistance as its fallback.
        if (holder.distanceForDuration != null) {
            String duration = formatDuration(driveSummary.getDurationMillis());
            if (!driveSummary.tagOnly) {
                String distance = ProcessedTripSummaryUtil.formatDistance(mActivity.getString(R.string.noGPSfound), driveSummary.distanceMapmatchedKm, mShowMiles, mFloatDistanceFormat);
                holder.distanceForDuration.setText(mActivity.getString(R.string.tripItemDistanceForDuration, distance, duration));
            } else {
                holder.distanceForDuration.setText(mActivity.getString(R.string.tripItemDistanceForDurationTagOnly, duration));
            }
        }

        setVehiclesName(driveSummary,compactView, holder.vehicleName);
        if (!compactView) {

            //download and apply static map image
            holder.lowBattery.setOnClickListener(new LowBatteryInfoListener(this));
            // The placeholder is set first so a recycled row never shows the previous trip's map
            // while the new one loads.
            if(holder.mapImage!=null) {
                holder.mapImage.setImageResource(R.drawable.empty_map);
                // The drive id tag ties the image view to this trip. The callbacks below compare
                // it, so a late bitmap for a row that has since been rebound to another trip is
                // ignored.
                holder.mapImage.setTag(driveSummary.driveId);
                if(holder.mapProgress!=null)
                    holder.mapProgress.setVisibility(View.VISIBLE);
                ((DwApp) mActivity).requestStaticMap(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(final Disposable disposable) {}
                    @Override
                    public void onComplete() {
                        if (holder.mapProgress != null) {
                            holder.mapProgress.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onError(final Throwable error) {
                        // If Glide rejects the load with an IllegalArgumentException, only the
                        // spinner is hidden.
                        try {
                            if(holder.mapImage.getTag() != null && holder.mapImage.getTag().equals(driveSummary.driveId)) {
                                Glide.with(holder.mapImage).load(R.drawable.empty_map).into(holder.mapImage);
                                if (holder.mapProgress != null) {
                                    holder.mapProgress.setVisibility(View.GONE);
                                }
                            }
                        } catch(IllegalArgumentException e) {
                            if(holder.mapProgress!=null) {
                                holder.mapProgress.setVisibility(View.GONE);
                            }
                        }
                    }
                    @Override
                    public void onNext(final Bitmap mapBitmap) {
                        // Same tag check as onError, so only the trip currently bound to this
                        // image view receives the bitmap.
                        try {
                            if(holder.mapImage.getTag() != null && holder.mapImage.getTag().equals(driveSummary.driveId)) {
                                RequestBuilder<Bitmap> request = Glide.with(holder.mapImage).asBitmap();
                                request.load(mapBitmap).into(holder.mapImage);

                                if (holder.mapProgress != null) {
                                    holder.mapProgress.setVisibility(View.GONE);
                                }
                            }
                        } catch(IllegalArgumentException e) {
                            if(holder.mapProgress!=null) {
                                holder.mapProgress.setVisibility(View.GONE);
                            }
                        }
                    }
                }, TAG, driveSummary);
            }
            // A caller-supplied mode, for example a label just chosen in a dialog, takes priority
            // over the trip manager's effective label.
            UserTransportationMode effectiveLabel;
            if (transMode == null) {
                effectiveLabel = mModel.getTripManager().getEffectiveLabel(driveSummary);
            }else {
                effectiveLabel = transMode;
            }
            // The start time is formatted in the trip's own time zone; a summary without a start
            // timestamp gets an empty label.
            if (driveSummary.start != null && driveSummary.start.ts != null) {
                holder.startTime.setText(formatDateTime(driveSummary.start.ts, true, driveSummary.tz));
            }else
            {
                holder.startTime.setText("");
            }
            // The score text replaces the star bars only when the new layout is on and the account
            // is one of two customer types.
            boolean toShowScore = mActivity.getResources().getBoolean(R.bool.newTripLayout) && ((mModel.getAccountManager().getCustomerType() == CustomerType.LANTETRA
                    ||
                    mModel.getAccountManager().getCustomerType() == CustomerType.VITALITY_ACTIVE));
            showStatusOrScore(driveSummary,effectiveLabel, holder, toShowScore);

            // bulk edit logic
            if (mBulkEditTripIds != null) {
                // Recording and tag-only trips cannot be selected; INVISIBLE keeps the checkbox's
                // space in the row, unlike GONE.
                if (driveSummary.tripState == TripState.RECORDING || driveSummary.tagOnly) {
                    holder.checkBoxContainer.setVisibility(View.INVISIBLE);
                    holder.checkBox.setOnClickListener(null);
                } else if(isNotQualifiedTrip(driveSummary) && !mActivity.getResources().getBoolean(R.bool.allowUserToSelectDoesNotQualifyTrips)) {
                    holder.checkBoxContainer.setVisibility(View.INVISIBLE);
                    holder.checkBox.setOnClickListener(null);
                }else {
                    holder.checkBoxContainer.setVisibility(View.VISIBLE);
                    // The checked state is reset from the set on every bind, because a recycled
                    // checkbox keeps the state of the row it last showed.
                    if (mBulkEditTripIds.contains(driveSummary.driveId)) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    // Each click toggles this trip's id in the shared selection set; a new
                    // listener replaces the old one on every bind, so it always refers to the
                    // current trip.
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (driveSummary.tripState == TripState.RECORDING) return;
                            if (mBulkEditTripIds.contains(driveSummary.driveId)) {
                                mBulkEditTripIds.remove(driveSummary.driveId);
                            } else {
                                mBulkEditTripIds.add(driveSummary.driveId);
                            }
                        }

                    });
                }
            } else {
                // Outside bulk edit the checkbox area is removed entirely and its listener
                // cleared.
                holder.checkBox.setOnClickListener(null);
                holder.checkBoxContainer.setVisibility(View.GONE);
            }

            boolean labelingEnabled = (getContext().getResources().getBoolean(R.bool.enableTripLabeling));

            if(labelingEnabled) {
                // The second argument is the color source: the effective label or the classifier's
                // label, depending on mTripListColorBackgroundByEffectiveLabel.
                showTransportationLabel(holder, effectiveLabel,
                        mTripListColorBackgroundByEffectiveLabel ? effectiveLabel : driveSummary.classificationLabel,
                        driveSummary.tagOnly, isFirst);

                ProcessedTripSummaryUtil.isQualifiedTrip(driveSummary);
            }

            // The label icon is clickable only on complete, non-tag-only trips with labeling
            // enabled. TripRowClickListener gets the row data so it can rebind this row after a
            // label is picked.
            if (driveSummary.tripState == TripState.COMPLETE) {
                if (labelingEnabled) {
                    if (driveSummary.tagOnly) {
                        holder.labelImage.setImageResource(R.drawable.no_driving_icon);
                        holder.labelImage.setVisibility(View.VISIBLE);
                        holder.labelImage.setOnClickListener(null);
                    } else {
                        holder.labelImage.setVisibility(View.VISIBLE);
                        holder.labelImage.setOnClickListener(new TripRowClickListener(this, driveSummary, view, parent, compactView, effectiveLabel));
                    }
                } else {
                    holder.labelImage.setVisibility(View.GONE);
                    holder.labelImage.setOnClickListener(null);
                }

            } else {
                holder.labelImage.setVisibility(View.GONE);
                holder.labelImage.setOnClickListener(null);
            }
        }
		// Runs for compact rows too and runs last, so its hiding of bars and its location text
		// override what was set above.
		checkQualification(driveSummary, holder);
		setMapImageAndClickListenerForAvisSA(view,driveSummary);
        return view;
    }

	private void setMapImageAndClickListenerForAvisSA(View view, final ProcessedTripSummary driveSummary) {
	}

	/**
	 * Trips failing qualification, unless tag-only, get a too-short dialog. Otherwise an analytics
	 * event is sent, and tag-only trips get an info dialog while others open the trip screen; both
	 * branches require the activity to be a DwApp. The analytics value is -1 for tag-only and 1
	 * otherwise.
	 */
	private void onTripClicked(ProcessedTripSummary driveSummary, View v) {
		if (!ProcessedTripSummaryUtil.isQualifiedTrip(driveSummary) && !driveSummary.tagOnly) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(R.string.trip_too_short)
					.setPositiveButton(R.string.OK, EditDismissListener.INSTANCE);
			AlertDialog dialog = builder.create();
			dialog.show();
		} else {
			DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_trips_home, R.string
					.analytics_action_tap, "Trip-List", 0);
			if (driveSummary.tagOnly) {
				DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(DwApplication.getApplication().getLocalizedContext().getString(R.string.analytics_trip_list), DwApplication.getApplication()
								.getLocalizedContext().getString(R.string.analytics_action_triplist_trip), -1);

				if (mActivity != null && mActivity instanceof DwApp) {
					DwApp app = (DwApp) mActivity;
					app.showDialog(R.string.mapTripTagOnlyTitle, R.string.mapTripTagOnlyBody, true);
				}
			} else {

				CLog.v(TAG, "Showing " + driveSummary);

				DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(DwApplication.getApplication().getLocalizedContext().getString(R.string.analytics_trip_list), DwApplication.getApplication()
								.getLocalizedContext().getString(R.string.analytics_action_triplist_trip),
						1);

				if (mActivity != null && mActivity instanceof DwApp) {
					DwApp app = (DwApp) mActivity;
					app.openTripActivity(driveSummary);
				}
			}
		}
	}

	/**
	 * Applies only to complete trips. Under the is_taw_sa_nl flag, status text is hidden and
	 * unqualified non-tag-only trips lose their bars, score and label and show the not-qualify
	 * text. Tag-only trips always get the phone-not-present text and the no-driving icon with an
	 * ImageErrorListener.
	 */
	private void checkQualification(ProcessedTripSummary driveSummary, DriveHolder holder) {
		boolean is_taw_sa = mActivity.getResources().getBoolean(R.bool.is_taw_sa_nl);

		if (driveSummary.tripState != TripState.COMPLETE) {
			return;
		}

		if(is_taw_sa) {
			if(holder.status!=null) {
				holder.status.setVisibility(View.GONE);
			}
		}

		ProcessedTripSummaryUtil.isQualifiedTrip(driveSummary);

		if (!(ProcessedTripSummaryUtil.isQualifiedTrip(driveSummary)) && !driveSummary.tagOnly && is_taw_sa) {
			holder.ratingBar.setVisibility(View.GONE);
			holder.ratingBarMedium.setVisibility(View.GONE);
			holder.ratingBarLow.setVisibility(View.GONE);
			holder.location.setText(R.string.not_qualify);
			holder.labelImage.setVisibility(View.GONE);
			if (holder.score != null) {
				holder.score.setVisibility(View.GONE);
			}
		}

		if (driveSummary.tagOnly) {
			holder.location.setText(R.string.phone_no_present);
			holder.ratingBar.setVisibility(View.GONE);
			holder.ratingBarMedium.setVisibility(View.GONE);
			holder.ratingBarLow.setVisibility(View.GONE);
			holder.labelImage.setImageResource(R.drawable.no_driving_icon);
			holder.labelImage.setOnClickListener(new ImageErrorListener(this));
		}

	}

	/**
	 * True only when the is_taw_sa_nl flag is on, the trip fails qualification and it is not
	 * tag-only; fillView uses it to block bulk selection.
	 */
	private boolean isNotQualifiedTrip(ProcessedTripSummary driveSummary) {
		ProcessedTripSummaryUtil.isQualifiedTrip(driveSummary);
		return !(ProcessedTripSummaryUtil.isQualifiedTrip(driveSummary)) && !driveSummary.tagOnly && mActivity.getResources().getBoolean(R.bool.is_taw_sa_nl);
	}

	/**
	 * Tag-only trips show a fixed no-phone text. Other trips show the long geocoded start and end.
	 * When the geocoder has nothing, compact rows keep an empty visible line and full rows hide
	 * the view.
	 */
	private void setLocation(DriveHolder holder, ProcessedTripSummary driveSummary, boolean compactView) {
        if (holder.location != null) {
            if (driveSummary.tagOnly) {
                holder.location.setText(mActivity.getString(R.string.trip_status_no_phone_present));
            } else {
                CharSequence location = mGeocodeAdapter.getGeoLocation(driveSummary.start, driveSummary.end, GeocodeAdapter.Length.LONG);
                if(location!=null) {
                    holder.location.setText(location);
                    holder.location.setVisibility(View.VISIBLE);
                }
                else if(compactView) {
					holder.location.setText("");
                    holder.location.setVisibility(View.VISIBLE);
                }
                else {
                    holder.location.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sets the label icon from the mode, or hides it for tag-only trips; labelText is only written
     * when the holder has one.
     */
    private void showTransportationLabel(DriveHolder holder, UserTransportationMode transMode, UserTransportationMode color, boolean tagOnly, boolean
            isCompactView)
    {
        if (!tagOnly) {
            if(holder.labelText != null) {
                holder.labelText.setText(getString(transMode));
            }
            holder.labelImage.setImageResource(getImageResId(transMode));
            holder.labelImage.setVisibility(View.VISIBLE);
			// mutate() gives this drawable its own state, so the white tint does not spread to
			// other users of the same icon resource.
			if (DwApplication.getApplication().getResources().getBoolean(R.bool.useTintedDrawable)) {
				Drawable drawable = ContextCompat.getDrawable(DwApplication.getApplication(), getImageResId(transMode)).mutate();
				drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(DwApplication.getApplication(), R.color.app_white), PorterDuff.Mode.SRC_IN));
				holder.labelImage.setImageDrawable(drawable);
			}
        } else {
            if (holder.labelText != null) {
                holder.labelText.setText(mActivity.getString(R.string.label_tag_only));
            }
            holder.labelImage.setVisibility(View.GONE);
        }
    }

    /**
     * With at least one trip selected, the label chooser opens. Otherwise mode.finish() is called with
     * no dialog.
     */
    public void bulkEditClicked(androidx.appcompat.view.ActionMode mode) {
        // A null set, meaning bulk edit is not active, is handled like an empty selection and just
        // finishes the action mode.
        if (mBulkEditTripIds != null && mBulkEditTripIds.size() > 0) {
            showTransportationDialogBulk(mode);
        } else {
            mode.finish();
        }
    }

    /**
     * List rows are always full rows, and isFirst is passed as false.
     */
    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        final ProcessedTripSummary summary = getItem(position);
        return fillView(summary, view, parent, false, false);
    }

    /**
     * Tag-only trips use the GMT formatter instead of the locale time formatter; the whole result
     * is colored with body_text.
     */
    public CharSequence formatTime(Date date, boolean isTagOnly) {
        String time = mTimeFormatter.format(date);
        if (isTagOnly) {
            time = mTagOnlyTimeFormatter.format(date);
        }
        Spannable span = new SpannableString(time);
        int end = time.length();
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), 0, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Compares the date's year and day of year in the default time zone with the snapshots from
     * refresh(). A match gives the today or yesterday word; otherwise the result is the
     * month-and-day pattern, colored with body_text.
     */
    public CharSequence formatDate(Date date) {
        // Create calendar to check if the date is today or yesterday
        final Calendar createDateCal = Calendar.getInstance();
        createDateCal.setTime(date);
        String formatted;
        if (createDateCal.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)
                && createDateCal.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
            // today
            formatted = mActivity.getString(R.string.today);
        } else if (createDateCal.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR)
                && createDateCal.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR)) {
            // yesterday
            formatted = mActivity.getString(R.string.yesterday);
        } else {
            formatted = mDateFormatter.format(date);
        }
        Spannable span = new SpannableString(formatted);
        int end = formatted.length();
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), 0, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    /**
     * The calendar is switched to the trip's zone before its fields are read, so the day is judged
     * in local trip time against the device-zone snapshots. The result looks like "<date> <at>
     * <time>", for example "Today at 9:05 AM", with digits passed through replaceArabicDigits.
     */
    public CharSequence formatDateTime(Date date, boolean makeTimeGray, TimeZone tz) {
        // Create calendar to check if the date is today or yesterday
        final Calendar createDateCal = Calendar.getInstance();
        createDateCal.setTime(date);
        createDateCal.setTimeZone(tz);
        String formatted;
        if (createDateCal.get(Calendar.YEAR) == mToday.get(Calendar.YEAR)
                && createDateCal.get(Calendar.DAY_OF_YEAR) == mToday.get(Calendar.DAY_OF_YEAR)) {
            // today
            formatted = mActivity.getString(R.string.today);
        } else if (createDateCal.get(Calendar.YEAR) == mYesterday.get(Calendar.YEAR)
                && createDateCal.get(Calendar.DAY_OF_YEAR) == mYesterday.get(Calendar.DAY_OF_YEAR)) {
            // yesterday
            formatted = mActivity.getString(R.string.yesterday);
        } else {
            // Both formatters are shared fields, so the zone set here stays in effect for later
            // calls, including formatDate.
            mDateFormatter.setTimeZone(tz);
            formatted = mDateFormatter.format(date);
        }

        mTimeFormatter.setTimeZone(tz);
        int dateLength = formatted.length();
        formatted = formatted + " " + mActivity.getString(R.string.at) + " " + mTimeFormatter.format(date);

        formatted = CommonUtils.replaceArabicDigits(formatted);
        if (!makeTimeGray) {
            Spannable span = new SpannableString(formatted);
            // With makeTimeGray false, a span covers the two characters after the date and its
            // space; for "Today" (length 5) that is indices 6 and 7. With makeTimeGray true, a
            // plain String is returned.
            int start = dateLength + 1;
            int end = dateLength + 3;

            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity.getApplicationContext(), R.color.body_text)), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return span;
        }
        return formatted;
    }

    /**
     * Maps a transportation mode to its display label string resource.
     */
    public String getString(UserTransportationMode value) {
        int resId;
        switch (value) {
            case BIKE:
                resId = R.string.label_bike;
                break;
            case BOAT:
                resId = R.string.label_boat;
                break;
            case BUS:
                resId = R.string.label_bus;
                break;
            case DRIVER:
                resId = R.string.label_driver;
                break;
            case FOOT:
                resId = R.string.label_foot;
                break;
            case MOTORCYCLE:
                resId = R.string.label_motorcycle;
                break;
            case PASSENGER:
                resId = R.string.label_passenger;
                break;
            case PLANE:
                resId = R.string.label_plane;
                break;
            case TRAIN:
                resId = R.string.label_train;
                break;
            case OTHER:
                resId = R.string.label_vehicle_other;
                break;
            case NOTCAR:
                resId = R.string.label_not_a_car;
                break;
            default:
                resId = 0;
                break;
        }
        return mActivity.getString(resId);
    }

    /**
     * Maps a transportation mode to its colored icon; any mode not listed falls back to the driver
     * icon.
     */
    public int getImageResId(UserTransportationMode userTransportationMode) {
        int resId;
		switch (userTransportationMode) {
			case BIKE:
				resId = R.drawable.bike_color;
				break;
			case BOAT:
				resId = R.drawable.boat_color;
				break;
			case BUS:
				resId = R.drawable.bus_color;
                break;
            case DRIVER:
                resId = R.drawable.driver_color;
                break;
            case FOOT:
                resId = R.drawable.walking_color;
                break;
            case MOTORCYCLE:
                resId = R.drawable.motorcycle_color;
				break;
			case PASSENGER:
				resId = R.drawable.passenger_color;
				break;
			case PLANE:
				resId = R.drawable.plane_color;
				break;
			case TRAIN:
				resId = R.drawable.train_color;
				break;
            case NOTCAR:
                resId = R.drawable.no_driving_icon;
                break;
            case OTHER:
				resId = R.drawable.other;
				break;
			default:
				resId = R.drawable.driver_color;
				break;

		}
		return resId;
	}

    /**
     * Tag-detector tag users get only DRIVER and PASSENGER and a tag-specific layout; everyone
     * else gets eleven modes. Names, icons and modes are handed together to a new
     * TransportationModeAdapter. The caller receives the grid so it can attach a click listener
     * before showing the dialog.
     */
    public GridAlertDialog getTransportationDialog() {
        int layoutId;
        List<String> modeNames;
        TypedArray modeIcons;
        List<UserTransportationMode> modes;
        boolean showAllModes;
        if (mModel.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG
                && mModel.getAccountManager().isTagUser()) {
            String[] names = mActivity.getResources().getStringArray(R.array.user_transportation_modes_tag_only);
            modeIcons = mActivity.getResources().obtainTypedArray(R.array.user_transportation_color_icons_tag_only);
            UserTransportationMode[] tagModes = {UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER};
            layoutId = R.layout.transportation_mode_layout_tag;
            modeNames = Arrays.asList(names);
            modes = Arrays.asList(tagModes);
            showAllModes = false;
        } else {
            String[] names = mActivity.getResources().getStringArray(R.array.user_transportation_modes);
            modeIcons = mActivity.getResources().obtainTypedArray(R.array.user_transportation_color_icons);
            UserTransportationMode[] allModes = {
                    UserTransportationMode.DRIVER,
                    UserTransportationMode.PASSENGER,
                    UserTransportationMode.TRAIN,
                    UserTransportationMode.MOTORCYCLE,
                    UserTransportationMode.BIKE,
                    UserTransportationMode.BUS,
                    UserTransportationMode.BOAT,
                    UserTransportationMode.PLANE,
                    UserTransportationMode.FOOT,
                    UserTransportationMode.OTHER,
                    UserTransportationMode.NOTCAR};
            modeNames = Arrays.asList(names);
            modes = Arrays.asList(allModes);
            layoutId = R.layout.transportation_mode_layout;
            showAllModes = true;
        }
        View dialogView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null);
        TextView title = (TextView) dialogView.findViewById(R.id.travelModeTitle);
        TextView body = (TextView) dialogView.findViewById(R.id.travelModeText);
        // The plural body text requires bulk mode with more than one trip selected;
        // mBulkEditTripIds must be non-null when mBulkActive is true.
        if (mBulkActive && mBulkEditTripIds.size() > 1) {
            body.setText(mActivity.getString(R.string.selectTransportationModeBodyMultiple));
        }
        GridView gridView = (GridView) dialogView.findViewById(R.id.trans_mode_grid);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancel_trip_label);
        if (DwApplication.getApplication().getResources().getBoolean(R.bool.useSansTypeface)) {
            Typeface sansTypeface = FontUtils.getSansTypeface(DwApplication.getApplication());
            title.setTypeface(sansTypeface);
            body.setTypeface(sansTypeface);
            cancelButton.setTypeface(sansTypeface);
        }
        mTransportationModeAdapter = new TransportationModeAdapter(mActivity, modeNames, modeIcons, modes, showAllModes);
        gridView.setAdapter(mTransportationModeAdapter);
        // The dialog is created first so the cancel listener can hold it; touching outside also
        // cancels it.
        AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
        cancelButton.setOnClickListener(new CancelClickListener(dialog));
        dialog.setView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        return new GridAlertDialog(dialog, gridView);
    }

    /**
     * This function is used to toggle visibility of rating bar/status text views
	 */
    public void showHideRatingBar(int statusId, DriveHolder holder, UserTransportationMode transportationMode, ProcessedTripSummary driveSummary,
                                   boolean toShowScore) {
        if (statusId != 0) {
            holder.ratingBar.setVisibility(View.GONE);
            holder.ratingBarLow.setVisibility(View.GONE);
            holder.ratingBarMedium.setVisibility(View.GONE);
            holder.score.setVisibility(View.GONE);
            holder.status.setText(mActivity.getString(statusId));
            holder.lowBattery.setVisibility(View.GONE);
            holder.status.setVisibility(View.VISIBLE);
            return;
        }
		if (driveSummary.tagOnly) {
			holder.ratingBar.setVisibility(View.GONE);
			holder.ratingBarLow.setVisibility(View.GONE);
			holder.ratingBarMedium.setVisibility(View.GONE);
			holder.status.setVisibility(View.GONE);
			holder.score.setVisibility(View.GONE);
			holder.lowBattery.setVisibility(View.GONE);
			// Tag-only rows show a no-score text in place of bars when the score layout applies.
			if (toShowScore) {
				holder.score.setVisibility(View.VISIBLE);
				holder.score.setText(R.string.trip_score_no_score);
				holder.score.setTextColor(noScoreTextColor);
			}

		} else {
            holder.status.setVisibility(View.GONE);
            UserTransportationMode mUserLabeledTransportationMode = UserTransportationMode.PASSENGER;
            // Any label other than DRIVER gets no stars and no score, whether or not the trip
            // qualifies.
            if (transportationMode != UserTransportationMode.DRIVER) {
                if (!ProcessedTripSummaryUtil.isQualifiedTrip(driveSummary)) {
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.status.setText(mActivity.getString(R.string.trip_status_no_score));
                } else {
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.status.setText(mActivity.getString(R.string.trip_status_no_score));
                }
                holder.score.setVisibility(View.GONE);
            } else if (toShowScore) {
                holder.ratingBar.setVisibility(View.GONE);
                holder.ratingBarMedium.setVisibility(View.GONE);
                holder.ratingBarLow.setVisibility(View.GONE);
                holder.status.setVisibility(View.GONE);
                holder.score.setVisibility(View.VISIBLE);
                if (driveSummary.starRating == 0) {
                    holder.score.setText(R.string.trip_score_perfect);
                    holder.score.setTextColor(perfectTextColor);
                } else {
                    holder.score.setText(DwApplication.getApplication().getString(R.string.trip_score_points_deducted, driveSummary.starRating));
                    holder.score.setTextColor(pointDeductedTextColor);
                }
            } else {
                // Star bars are bucketed by DwApp.RATING_LOW and RATING_MEDIUM: ratings up to the
                // low threshold use the low bar, up to the medium threshold the medium bar, and
                // everything higher the main bar.
                holder.score.setVisibility(View.GONE);
                if (driveSummary.starRating <= DwApp.RATING_LOW) {
                    holder.ratingBarLow.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.ratingBarLow.setRating(driveSummary.starRating);
                    holder.status.setVisibility(View.GONE);
                } else if (driveSummary.starRating <= DwApp.RATING_MEDIUM) {
                    holder.ratingBarMedium.setVisibility(View.VISIBLE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setRating(driveSummary.starRating);
                    holder.status.setVisibility(View.GONE);
                } else {
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.ratingBar.setRating(driveSummary.starRating);
                    holder.ratingBarLow.setVisibility(View.GONE);
                    holder.ratingBarMedium.setVisibility(View.GONE);
                    holder.status.setVisibility(View.GONE);
                }
            }
            // Reached only for non-tag-only trips with statusId 0; the icon marks trips that
            // stopped because of low battery.
            if (driveSummary.stopReason == DriveStartStopMethod.LOW_BATTERY) {
                holder.lowBattery.setVisibility(View.VISIBLE);
            } else {
                holder.lowBattery.setVisibility(View.GONE);
            }
        }
    }


    /**
     * This method is used to set text for starrating and status textviews
	 *  @param driveSummary
     * @param effectiveLabel
     */
    public void showStatusOrScore(ProcessedTripSummary driveSummary, UserTransportationMode effectiveLabel, DriveHolder holder, boolean toShowScore) {
        int statusId = 0;

        if (driveSummary.tripState == TripState.COMPLETE) {
            if (effectiveLabel == UserTransportationMode.DRIVER) {
				if (driveSummary.stopReason == DriveStartStopMethod.USER_LABEL) {
                    statusId = R.string.trip_status_no_score_stopped_manually;
                } else if (driveSummary.tagOnly) {
                } else if (driveSummary.starRating < 0.0f) {
                    statusId = R.string.trip_status_no_score_insufficient_data;
                }
            }
        } else {
            switch (driveSummary.tripState) {
                case ERROR:
                    statusId = R.string.trip_status_error;
                    break;
                case RECORDING:
                    statusId = R.string.trip_status_recording;
                    break;
                case WAITING_FOR_UPLOAD:
                    // Waiting-for-upload trips show Wi-Fi wording only when the Wi-Fi-only setting
                    // was on at the last refresh().
                    statusId = mIsWiFiOnlyPreference ? R.string.trip_status_waiting_for_wifi_network : R.string.trip_status_waiting_for_network;
                    break;
                case WAITING_FOR_RESULTS:
                    statusId = R.string.trip_status_waiting_for_results;
                    break;
            }
        }
        showHideRatingBar(statusId, holder, effectiveLabel, driveSummary, toShowScore);

	}

    /**
     * Returns null when nothing was ever stored, since the read defaults to 0.
     */
    public Date getShowedLabelDialogTime() {
        long ts = mActivity.getSharedPreferences().getLong(PREF_SHOWED_LABEL_DIALOG_TIME, 0);
        if (ts == 0) {
            return null;
        } else {
            return new Date(ts);
        }
    }

	/**
	 * Stores the current time in epoch milliseconds; apply() writes to disk asynchronously.
	 */
	public void setShowedLabelDialogTime() {
        Date date = new Date();
        long ts = date.getTime();
        SharedPreferences.Editor SPEditor = mActivity.getSharedPreferences().edit();
        SPEditor.putLong(PREF_SHOWED_LABEL_DIALOG_TIME, ts);
        SPEditor.apply();
    }

    /**
     * Returns null when nothing was ever stored, since the read defaults to 0.
     */
    public Date getShowedRecordingDialogTime() {
        long ts = mActivity.getSharedPreferences().getLong(PREF_SHOWED_RECORDING_DIALOG_TIME, 0);
        if (ts == 0) {
            return null;
        } else {
            return new Date(ts);
        }
    }

	/**
	 * Stores the current time in epoch milliseconds; apply() writes to disk asynchronously.
	 */
	public void setShowedRecordingDialogTime() {
        Date date = new Date();
        long ts = date.getTime();
        SharedPreferences.Editor SPEditor = mActivity.getSharedPreferences().edit();
        SPEditor.putLong(PREF_SHOWED_RECORDING_DIALOG_TIME, ts);
        SPEditor.apply();
    }

    /**
     * Re-reads everything that depends on the clock or on preferences: the today and yesterday
     * snapshots, the unit choice, the Wi-Fi setting and the 12- or 24-hour tag-only formatter. The
     * geocoder is refreshed too. Rows bound before this call keep their old text until they are
     * rebound.
     */
    public void refresh() {
        mToday = Calendar.getInstance();
        mYesterday = Calendar.getInstance();
        mYesterday.add(Calendar.DAY_OF_MONTH, -1);
        mShowMiles = mActivity.isMilesPreferred();

        mIsWiFiOnlyPreference = mModel.getConfiguration().isUploadOnWifiOnly();
        mFloatDistanceFormat = mShowMiles ? mActivity.getString(R.string.floatDistanceMiles) : mActivity.getString(R.string.floatDistanceKm);
        if(android.text.format.DateFormat.is24HourFormat(mActivity)) {
            // The pattern appends a literal GMT suffix, and the formatter's zone is set to GMT
            // just below so the suffix is accurate.
            mTagOnlyTimeFormatter = new SimpleDateFormat("HH:mm 'GMT'", Locale.getDefault());
        } else {
            mTagOnlyTimeFormatter = new SimpleDateFormat("h:mm a 'GMT'", Locale.getDefault());
        }
        mTagOnlyTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        mGeocodeAdapter.refresh();
    }

    /**
     * Each activation starts with a new empty set, so earlier selections are dropped. Invalidating
     * the data set rebinds every row so the checkboxes appear or disappear.
     */
    public void setBulkEdit(boolean active) {
        mBulkActive = active;
        if (active) {
            mBulkEditTripIds = new HashSet<>();
        } else {
            mBulkEditTripIds = null;
            if (bulkEditDialog != null && bulkEditDialog.isShowing()) {
                bulkEditDialog.dismiss();
            }
        }
        notifyDataSetInvalidated();
    }

    /**
     * Shown only when the trip has both a vehicle and a tag MAC address. The name is the nickname,
     * else make plus model (for example "Make Model"), else the registration with "|" removed,
     * else an unknown text. A business/personal suffix is added when that labeling is on and the
     * label is set.
     */
    public void setVehiclesName(ProcessedTripSummary driveSummary, boolean compactView,TextView vehicleName){
        if(driveSummary.vehicle != null && driveSummary.tagMacAddress != null){
            String name = "";
            if(driveSummary.vehicle.nickname != null && !driveSummary.vehicle.nickname.isEmpty()){
                name = driveSummary.vehicle.nickname;
            } else if (driveSummary.vehicle.make != null && !driveSummary.vehicle.make.isEmpty()){
                name = driveSummary.vehicle.make;
                if(driveSummary.vehicle.model != null && !driveSummary.vehicle.model.isEmpty()){
                    name = name + " " + driveSummary.vehicle.model;
                }
            } else if (driveSummary.vehicle.registration != null) {
                name = driveSummary.vehicle.registration.replace("|","");
            } else {
                name = mActivity.getString(R.string.vehicle_nickname_unknown);
            }

			if (mEnableBusinessPrivateLabels) {
				TripLabel tripLabel = mModel.getTripManager().getDriveLabel(driveSummary.driveId);
				if (tripLabel != null && tripLabel.business != null) {
					name = name + " - " + mActivity.getString(tripLabel.business ? R.string.business
							: R.string.personal);
				}
			}
			if(compactView){
                vehicleName.setText(String.format(mActivity.getResources().getString(R.string.mapTripVehicleName), name));
            }else{
                vehicleName.setText(name);
            }
            vehicleName.setVisibility(View.VISIBLE);
        }else{
            vehicleName.setVisibility(View.GONE);
        }
    }

    /**
     * Requires an active, non-empty selection, as bulkEditClicked ensures. The edit-trip fragment
     * path copies the ids into a String array and finishes the action mode at once. The dialog
     * path keeps the dialog in bulkEditDialog so setBulkEdit(false) can dismiss it.
     */
    public void showTransportationDialogBulk(final androidx.appcompat.view.ActionMode mode) {

        if (DwApplication.getApplication().getResources().getBoolean(R.bool.useEditTripTypeActivity)) {
            String[] tripIds = Arrays.copyOf(getBulkEditTripIds().toArray(), getBulkEditTripIds().toArray().length, String[].class);
            ((DwApp) mActivity).showFragment("EditTripFragment", EditTripFragment.newInstance(tripIds));
            mode.finish();
        } else {

            GridAlertDialog dialog = getTransportationDialog();
            AdapterView.OnItemClickListener bulkClickListener = new TripModeSelectListener(this, mode, dialog);
            dialog.gridView.setOnItemClickListener(bulkClickListener);
            this.bulkEditDialog = dialog.dialog;
            this.bulkEditDialog.show();
        }
    }

    /**
     * The edit-trip screen is used only for tag users with that resource flag; it is a fragment
     * inside a DwApp, and otherwise an activity started with a "tripIds" extra. All others get the
     * grid dialog with a ModeSelectListener that knows the row and compact flag.
     */
    public void showTransportationDialogSingle(EditRow row, boolean isCompactView) {

        if (DwApplication.getApplication().getResources().getBoolean(R.bool.useEditTripTypeActivity) && mModel.getAccountManager().isTagUser()) {
            String tripId = row.drive.driveId;
            String[] tripIds = {tripId};
            if (mActivity instanceof DwApp) {
                ((DwApp) mActivity).showFragment("EditTripFragment", EditTripFragment.newInstance(tripIds));
            } else {
                Intent intent = new Intent(mActivity, EditTripActivity.class);
                intent.putExtra("tripIds", tripIds);
                mActivity.startActivity(intent);
            }
        } else {
            GridAlertDialog dialog = getTransportationDialog();
            AdapterView.OnItemClickListener singleClickListener = new ModeSelectListener(this, dialog, row, isCompactView);
            dialog.gridView.setOnItemClickListener(singleClickListener);
            dialog.dialog.show();
        }
    }

    /**
     * Pairs an alert dialog with its mode grid so callers can attach an item click listener before
     * showing it.
     */
    public class GridAlertDialog {
        public final AlertDialog dialog;
        public final GridView gridView;

        public GridAlertDialog(AlertDialog dialog, GridView gridView) {
            this.dialog = dialog;
            this.gridView = gridView;
        }
    }

    /**
     * Returns the live selection set rather than a copy; it is null whenever bulk edit is
     * inactive.
     */
    public Set<String> getBulkEditTripIds() {
        return mBulkEditTripIds ;
    }

    /**
     * Cached child views of one row, stored as the row's tag. Fields stay null when the inflated
     * layout lacks that view, and fillView null-checks only some of them.
     */
    public static class DriveHolder {
        public ImageView lowBattery;
        public TextView startTime;
        public ImageView notScoredView;
        public RatingBar ratingBar;
        public RatingBar ratingBarMedium;
        public TextView status;
        public ImageView labelImage;
		public CheckBox checkBox;
		public LinearLayout checkBoxContainer;
		public RatingBar ratingBarLow;

        public ViewGroup container;

        public TextView labelText;
        public TextView vehicleName;
        public ImageView mapImage;
        public ProgressBar mapProgress;
        public TextView distanceForDuration;
        public TextView location;
        public TextView score;
        public TextView tripDetails;
        public View divider;
    }

    /**
     * Bundles a trip with the row view and list parent it was bound to, so a label listener can
     * rebind that row.
     */
    public static class EditRow {
        public final ProcessedTripSummary drive;
        public final View view;
        public final ViewGroup parent;

        public EditRow(ProcessedTripSummary drive, View v, ViewGroup parent) {
            this.drive = drive;
            view = v;
            this.parent = parent;
        }
    }

    /**
     * Integer division truncates at each step. 59,999 ms gives 59 s and the under-a-minute text;
     * 125,000 ms gives 2 minutes; 3,725,000 ms gives 3725 s, which is 1 hour and 3725 % 3600 / 60
     * = 2 minutes. Negative durations also take the under-a-minute branch.
     */
    public String formatDuration(long durationMillis) {
        long durationSec = durationMillis / 1000;
        if (durationSec < 60) {
            return mActivity.getString(R.string.tripListDurationLessThanOneMinute);
        } else if (durationSec < (60 * 60)) {
            return CommonUtils.replaceArabicDigits(String.format(mActivity.getString(R.string.tripListDurationMinutes), durationSec / 60));
        } else {
            return CommonUtils.replaceArabicDigits(String.format(mActivity.getString(R.string.tripListDurationHours), durationSec / (60 * 60), durationSec%
                    (60 * 60) / 60));
        }
    }

}
