/*
 * Extends a trip summary with per-category star ratings, driver and passenger scores, labels, the
 * stop reason and a vehicle, and carries all of them across Android parcels. Two summaries are
 * equal exactly when their driveId strings are equal, and hashCode uses the same key, so sets and
 * maps keep one entry per drive. The full constructor stores every value and then derives daysAgo
 * from the start timestamp. The parcel constructor neither reads daysAgo nor calls setDaysAgo.
 * writeToParcel writes the parent's fields first and then these fields in a fixed order, which the
 * Parcel constructor reads back one for one.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.talvario.sdk.util.StringUtils;

import java.util.Calendar;
import java.util.TimeZone;

public class ProcessedTripSummary extends TripSummary implements Parcelable {

    /**
     * The -1 defaults give an object built by the no-arg constructor the same negative value that
     * passengerStarRating uses for a missing rating.
     */
    public float starRating = -1.0f;
    public float starRatingAccel = -1.0f;
    public float starRatingBrake = -1.0f;
    public float starRatingTurn = -1.0f;
    public float starRatingSpeeding = -1.0f;
    public float starRatingPhoneMotion = -1.0f;
    public float starRatingNight = -1.0f;
    public float starRatingSmoothness = -1.0f;
    public float starRatingAwareness = -1.0f;
    public float starRatingRoads = -1.0f;

    public boolean night;

    /**
     * True if the user is the primary driver of the trip.
     */
    public boolean primaryDriver;

    /**
     * A rating for the passenger for this trip; negative means the rating is missing.
     */
    public float passengerStarRating = -1.0f;

    public boolean tagOnly;

    /**
     * What the user identifies this trip as.
     */
    public UserTransportationMode classificationLabel;

    /**
     * Both scores also start at -1 until a constructor or caller sets them.
     */
    public float score = -1.0f;
    public float passengerScore = -1.0f;

    /**
     * Why the drive stopped.
     */
    public DriveStartStopMethod stopReason;

    /**
     * Whole calendar days from the trip's start date to today, set only by setDaysAgo; it is
     * neither parceled nor printed by toString.
     */
    public int daysAgo;

    public Vehicle vehicle;


    public ProcessedTripSummary() {
    }

    /**
     * Compares only driveId, so a null driveId on this object throws NullPointerException, and two
     * summaries of the same drive with different processing sequences count as equal.
     */
    public boolean equals(ProcessedTripSummary other) {
        return driveId.equals(other.driveId);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof rejects null and other types before the cast reaches the typed overload.
        return o instanceof ProcessedTripSummary && equals((ProcessedTripSummary) o);
    }

    @Override
    public int hashCode() {
        // Hashes the same driveId that equals compares, so equal summaries always share a hash
        // code.
        return driveId.hashCode();
    }

    /**
     * Truncates both now and the trip start to local midnight in the default time zone, then
     * divides the gap by one day. Example: now on 2 March at 09:00 and a start on 28 February at
     * 23:30 in a non-leap year become two midnights 48 hours apart, giving 2. A start after today
     * gives a negative count. start must be set before this runs.
     */
    public void setDaysAgo() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MILLISECOND, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.HOUR_OF_DAY, 0);
        Calendar tripStart = Calendar.getInstance();
        tripStart.setTime(start.ts);
        tripStart.set(Calendar.MILLISECOND, 0);
        tripStart.set(Calendar.SECOND, 0);
        tripStart.set(Calendar.MINUTE, 0);
        tripStart.set(Calendar.HOUR_OF_DAY, 0);
        // Rounding absorbs the hour a daylight saving change adds to or removes from the span.
        final long diffTs = now.getTimeInMillis() - tripStart.getTimeInMillis();
        // Across a spring-forward change the two midnights are 47 hours apart: 47 / 24 = 1.96,
        // which rounds to 2.
        daysAgo = (int) Math.round(diffTs / (double) DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Parameters with a trailing 1 fill the star rating fields of the same name, and the shared
     * trip values go to the parent constructor.
     */
    public ProcessedTripSummary(String driveId, long processingSequence, boolean hide, TimeZone tz, DateTimePosition start, DateTimePosition end, float distanceMapmatchedKm, TripState tripState, float starRating1, float starRatingAccel1, float starRatingBrake1, float starRatingTurn1, float starRatingSpeeding1, float starRatingPhoneMotion1, float starRatingNight1, float starRatingSmoothness1, float starRatingAwareness1, float starRatingRoads1, boolean night, String tagMacAddress, boolean primaryDriver, float passengerStarRating, boolean tagOnly, UserTransportationMode classificationLabel, float score, float passengerScore, DriveStartStopMethod stopReason, Vehicle vehicle) {
        super(driveId, processingSequence, hide, tz, start, end, distanceMapmatchedKm, tripState, tagMacAddress);
        this.starRating = starRating1;
        this.starRatingAccel = starRatingAccel1;
        this.starRatingBrake = starRatingBrake1;
        this.starRatingTurn = starRatingTurn1;
        this.starRatingSpeeding = starRatingSpeeding1;
        this.starRatingPhoneMotion = starRatingPhoneMotion1;
        this.starRatingNight = starRatingNight1;
        this.starRatingSmoothness = starRatingSmoothness1;
        this.starRatingAwareness = starRatingAwareness1;
        this.starRatingRoads = starRatingRoads1;
        this.night = night;
        this.primaryDriver = primaryDriver;
        this.passengerStarRating = passengerStarRating;
        this.tagOnly = tagOnly;
        this.classificationLabel = classificationLabel;
        this.score = score;
        this.passengerScore = passengerScore;
        this.stopReason = stopReason;
        this.vehicle = vehicle;
        // Runs last so that start, handed to the parent constructor, is already stored when
        // daysAgo is derived.
        setDaysAgo();
    }

    @Override
    public String toString() {
        // Guards tz, start and end against null and prints timestamps as epoch milliseconds.
        // driveId is shortened with StringUtils.getShortenedString, and vehicle and daysAgo are
        // left out.
        return "[" + "driveId=" + StringUtils.getShortenedString(driveId) + ", seq=" + processingSequence + ", hide=" + hide + ", tz=" + (tz == null ? "null" : tz.getID()) + ", start=" + ((start == null || start.ts == null) ? "null" : start.ts.getTime()) + ", end=" + ((end == null || end.ts == null) ? "null" : end.ts.getTime()) + ", km=" + distanceMapmatchedKm + ", state=" + tripState + ", score=" + score + ", stars=[" + starRating + "," + starRatingAccel + "," + starRatingBrake + "," + starRatingTurn + "," + starRatingSpeeding + "," + starRatingPhoneMotion + "," + starRatingNight + "," + starRatingSmoothness + "," + starRatingAwareness + "," + starRatingRoads + "], " + "night=" + night + ", mac=" + tagMacAddress + ", primary=" + primaryDriver + ", pssgr=" + passengerStarRating + ", psggrScore=" + passengerScore + ", tagOnly=" + tagOnly + ", cl=" + classificationLabel + ", stop=" + stopReason + "]";
    }

    ////////////////////// Parcelable Boilerplate /////////////////////

    @Override
    public int describeContents() {
        // No field is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields must come first because the Parcel constructor calls super(in)
        // before anything else. Each write below is paired with a read at the same position there.
        super.writeToParcel(dest, flags);

        dest.writeFloat(starRating);
        dest.writeFloat(starRatingAccel);
        dest.writeFloat(starRatingBrake);
        dest.writeFloat(starRatingTurn);
        dest.writeFloat(starRatingSpeeding);
        dest.writeFloat(starRatingPhoneMotion);
        dest.writeFloat(starRatingNight);
        dest.writeFloat(starRatingSmoothness);
        dest.writeFloat(starRatingAwareness);
        dest.writeFloat(starRatingRoads);

        // Booleans travel as 1 or 0 ints, and the reader treats only 1 as true.
        dest.writeInt(night ? 1 : 0);
        dest.writeInt(primaryDriver ? 1 : 0);
        dest.writeFloat(passengerStarRating);
        dest.writeInt(tagOnly ? 1 : 0);
        // writeParcelable accepts null, so a missing label, stop reason or vehicle comes back as
        // null.
        dest.writeParcelable(classificationLabel, flags);
        dest.writeFloat(score);
        dest.writeFloat(passengerScore);
        dest.writeParcelable(stopReason, flags);
        dest.writeParcelable(vehicle, flags);
    }

    /**
     * Android calls createFromParcel to rebuild a summary from the bytes written by writeToParcel,
     * and newArray to make typed arrays.
     */
    public static Parcelable.Creator<ProcessedTripSummary> CREATOR = new Parcelable.Creator<ProcessedTripSummary>() {
        public ProcessedTripSummary createFromParcel(Parcel in) {
            return new ProcessedTripSummary(in);
        }

        public ProcessedTripSummary[] newArray(int size) {
            return new ProcessedTripSummary[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes. Adding, removing or reordering a field on
     * one side shifts every later value. daysAgo is not read here.
     */
    public ProcessedTripSummary(Parcel in) {
        super(in);

        starRating = in.readFloat();
        starRatingAccel = in.readFloat();
        starRatingBrake = in.readFloat();
        starRatingTurn = in.readFloat();
        starRatingSpeeding = in.readFloat();
        starRatingPhoneMotion = in.readFloat();
        starRatingNight = in.readFloat();
        starRatingSmoothness = in.readFloat();
        starRatingAwareness = in.readFloat();
        starRatingRoads = in.readFloat();

        night = in.readInt() == 1;
        primaryDriver = in.readInt() == 1;
        passengerStarRating = in.readFloat();
        tagOnly = in.readInt() == 1;
        // Each Parcelable is read with its own class's loader so the platform can instantiate it.
        classificationLabel = in.readParcelable(UserTransportationMode.class.getClassLoader());
        score = in.readFloat();
        passengerScore = in.readFloat();
        stopReason = in.readParcelable(DriveStartStopMethod.class.getClassLoader());
        vehicle = in.readParcelable(Vehicle.class.getClassLoader());
    }
}
