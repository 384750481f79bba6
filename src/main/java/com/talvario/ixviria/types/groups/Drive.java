/*
 * Holds one drive record that Gson fills from JSON, with nested waypoint and event records, and
 * turns back into JSON through the shared Gson instance. The type tokens give callers the full
 * generic types needed to parse a single drive or a result segment of drives. Duration and a plain
 * coordinate list are derived on demand from the start/end positions and the waypoints.
 * updateGeoLocation hands GroupManager a task that, under a lock, passes end and then start
 * through getGeoPosition and sets a flag on success; hasGeoSynched reads that flag under the same
 * lock. As written, getGeoPosition returns its argument unchanged.
 */
package com.talvario.ixviria.types.groups;

import android.location.Geocoder;

import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.types.ResultSegment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapWaypoint;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Drive implements SerializableToJSON {
    /**
     * The anonymous TypeToken subclasses keep the full generic type at runtime, so
     * ResultSegment<Drive> keeps its Drive argument, which erasure would otherwise drop.
     */
    public static Type SERIALIZABLE_TYPE = new TypeToken<Drive>(){}.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Drive>>(){}.getType();
    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }
    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @SerializedName("id")
    public String id;
    @SerializedName("version")
    public Integer version;
    @SerializedName("dataset_id")
    public Integer dataset_id;
    @SerializedName("user_id")
    public Integer user_id;
    @SerializedName("vehicle_id")
    public String vehicle_id;
    @SerializedName("hide")
    public Boolean hide;
    @SerializedName("utc_offset")
    public String utc_offset;
    @SerializedName("start")
    public DateTimePosition start;
    @SerializedName("end")
    public DateTimePosition end;
    @SerializedName("distance_mapmatched_km")
    public Float distanceMapmatchedKm;
    @SerializedName("score")
    public Float score;
    @SerializedName("star_rating")
    public Float starRating;
    @SerializedName("star_rating_accel")
    public Float starRatingAccel;
    @SerializedName("star_rating_speeding")
    public Float starRatingSpeeding;
    @SerializedName("star_rating_turn")
    public Float starRatingTurn;
    @SerializedName("star_rating_smoothness")
    public Float starRatingSmoothness;
    @SerializedName("star_rating_phone_motion")
    public Float starRatingPhoneMotion;
    @SerializedName("star_rating_night")
    public Float starRatingNight;
    @SerializedName("star_rating_roads")
    public Float starRatingRoads;
    @SerializedName("star_rating_awareness")
    public Float starRatingAwareness;
    @SerializedName("star_rating_brake")
    public Float starRatingBrake;
    @SerializedName("night")
    public String night;
    @SerializedName("tag_mac_address")
    public String tag_mac_address;
    @SerializedName("passenger_star_rating")
    public Float passenger_star_rating;
    @SerializedName("passenger_score")
    public Float passengerScore;
    @SerializedName("stop_reason")
    public String stopReason;
    @SerializedName("classification_label")
    public String classificationLabel;
    @SerializedName("waypoints")
    public List<Waypoint> waypoints;
    @SerializedName("events")
    public List<Event> events;
    @SerializedName("tag_only")
    public Boolean tagOnly;

    /**
     * Returns end minus start in milliseconds, or null when either position is missing; for
     * example, a start at 10:00:00 and an end at 10:25:00 give 1500000. When both positions are
     * present, each ts must be non-null, or getTime throws.
     */
    public Long getDurationMillis() {
        return end != null && start != null ?
                end.ts.getTime() - start.ts.getTime() : null;
    }

    /**
     * Builds a new list on every call and returns an empty list when waypoints is null; each entry
     * is built from the boxed lat/lon of one waypoint, in list order.
     */
    public List<LatLng> getWaypoints() {
        List<LatLng> list = new ArrayList<LatLng>();
        if (waypoints != null) {
            for (Waypoint w : waypoints) {
                list.add(new LatLng(w.lat, w.lon));
            }
        }
        return list;
    }

    /**
     * Being transient keeps the lock and the flag out of Gson output. The flag is written only
     * while holding mGeoSynch; updateGeoLocation also reads it without the lock as a quick
     * pre-check.
     */
    private transient Object mGeoSynch = new Object();
    private transient boolean mHasGeoDataP = false;

    public static class Waypoint {
        public Float lat;
        public Float lon;
        public Date ts;
        public Double avg_moving_speed_kmh;
        public Double max_speed_kmh;
        public Double speed_limit_kmh;
        public Integer phone_motion;
        public Integer[] display_code;
        public Boolean prepended;

        public Waypoint(float lat, float lon, Date ts, double avg_moving_speed_kmh, double max_speed_kmh, double speed_limit_kmh, Integer phone_motion, Integer[] displayCodes,boolean prepended) {
            this.lat = lat;
            this.lon = lon;
            this.ts = ts;
            this.avg_moving_speed_kmh = avg_moving_speed_kmh;
            this.max_speed_kmh = max_speed_kmh;
            this.speed_limit_kmh = speed_limit_kmh;
            this.phone_motion = phone_motion;
            this.display_code=displayCodes;
            this.prepended=prepended;
        }

        /**
         * Unboxes display_code into an int array, leaving null as null. It maps a null
         * phone_motion to 0 and a null prepended to true. lat, lon and every display_code element
         * must be non-null, or unboxing throws.
         */
        public MapWaypoint toLegacy() {
            int[] c=null;
            if(display_code != null){
                c=new int[display_code.length];
                for(int i=0;i<display_code.length;i++){
                    c[i]=display_code[i];
                }
            }
            return new MapWaypoint (lat.floatValue(), lon.floatValue(), ts, avg_moving_speed_kmh, max_speed_kmh,
                    speed_limit_kmh, phone_motion==null?0:phone_motion, c, prepended==null?true:prepended);
        }

        @Override
        public String toString() {
            return "Waypoint [lat=" + lat + ", lon=" + lon + ", ts=" + ts
                    + ", avg_moving_speed_kmh=" + avg_moving_speed_kmh
                    + ", max_speed_kmh=" + max_speed_kmh + ", speed_limit_kmh="
                    + speed_limit_kmh + ", phone_motion=" + phone_motion
                    + ", display_code=" + Arrays.toString(display_code)
                    + ", prepended=" + prepended + "]";
        }
    }

    public static class Event {
        /**
         * Presets the speed, limit, delta and duration fields to -1. Gson calls this no-arg
         * constructor when it parses an event, so any of these keys missing from the JSON stays -1
         * rather than null.
         */
        public Event() {
            this.speedKmh = this.speedLimitKmh = -1d;
            this.speedDeltaKmh = this.durationForSpeedDeltaSec = this.durationSec = -1f;
        }
        public Integer event_type;
        public Date ts;
        public Float lat;
        public Float lon;
        public Double value;
        @SerializedName("severe")
        public Boolean isSevere;
        public Boolean minor;
        @SerializedName("speed_kmh")
        public Double speedKmh;
        @SerializedName("duration_sec")
        public Float durationSec;
        @SerializedName("speed_delta_kmh")
        public Float speedDeltaKmh;
        @SerializedName("duration_for_speed_delta_sec")
        public Float durationForSpeedDeltaSec;
        @SerializedName("turn_dps")
        public Float turnDps;
        @SerializedName("speed_limit_kmh")
        public Double speedLimitKmh;

        /**
         * Prints only the fields up to speedKmh; durations, deltas, turn rate and speed limit are
         * left out.
         */
        @Override
        public String toString() {
            return "Event [event_type=" + event_type + ", ts=" + ts + ", lat="
                    + lat + ", lon=" + lon + ", value=" + value
                    + ", severe=" + isSevere + ", minor=" + minor
                    + ", speed_kmh=" + speedKmh + "]";
        }

        /**
         * Sets every field from primitives, so none of them is null after this constructor; the -1
         * defaults of the no-arg constructor do not apply here.
         */
        public Event(int event_type, Date ts, float lat, float lon, double value, boolean severe, boolean minor, double speedKmh, float durationSec, float speedDeltaKmh, float durationForSpeedDeltaSec, float turnDps, double speedLimitKmh) {
            this.event_type = event_type;
            this.ts = ts;
            this.lat = lat;
            this.lon = lon;
            this.value = value;
            this.isSevere = severe;
            this.minor = minor;
            this.speedKmh = speedKmh;
            this.durationSec = durationSec;
            this.speedDeltaKmh = speedDeltaKmh;
            this.durationForSpeedDeltaSec = durationForSpeedDeltaSec;
            this.turnDps = turnDps;
            this.speedLimitKmh = speedLimitKmh;
        }
}

    /**
     * Serializes with the runtime class, so a subclass's own fields are written too.
     */
    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, this.getClass());
    }

    @Override
    public String toString() {
        // Waypoints print only as a count, e.g. "{+12}" for twelve entries, while events print in
        // full through each Event.toString.
        return String.format("{id = %s, version = %s, dataset_id = %s, user_id = %s, vehicle_id = '%s', hide = '%s', utc_offset = '%s', start = %s, end = %s, distance_mapmatched_km = %s, star_rating = %s, star_rating_accel = %s, star_rating_brake = %s, star_rating_turn = %s, star_rating_speeding = %s, star_rating_phone_motion = %s, night = '%s', tag_mac_address = '%s', passenger_star_rating = %s, stop_reason = %s, classification_label = %s, waypoints = %s, events = %s}",
                id, version, dataset_id, user_id, vehicle_id, hide, utc_offset, start, end, distanceMapmatchedKm, starRating, starRatingAccel, starRatingBrake, starRatingTurn, starRatingSpeeding, starRatingPhoneMotion, night, tag_mac_address, passenger_star_rating, stopReason, classificationLabel, (waypoints != null) ? "{+"+waypoints.size()+"}" : "null", events);
    }

    public boolean hasGeoSynched() {
        synchronized (mGeoSynch) {
            return mHasGeoDataP;
        }
    }

    public DateTimePosition getGeoPosition(DateTimePosition position) throws IOException {
        return position; // default no-op
    }

    /**
     * Does nothing once the flag is set or when no Geocoder backend is present. Inside the task,
     * the flag is checked again under the lock, so a second task that is queued before the first
     * one finishes does no work.
     */
    public void updateGeoLocation() {
        if (!mHasGeoDataP) {
            if (Geocoder.isPresent()) {
                Runnable proc=new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mGeoSynch) {
                            if (!mHasGeoDataP) {
                                try {
                                    // End is resolved before start. If the start lookup throws,
                                    // end has already been replaced and the flag stays false, so a
                                    // later call runs end through getGeoPosition again.
                                    if (end != null) {
                                        end = getGeoPosition(end);
                                    }
                                    if (start != null) {
                                        start = getGeoPosition(start);
                                    }
                                    mHasGeoDataP = true;
                                } catch (Exception e) {
                                    // The exception is logged and not rethrown; the flag stays
                                    // false, so the next updateGeoLocation call posts a retry.
                                    CLog.e(TAG, "Errors getting geo result for: " + Drive.this.toString(), e);
                                }
                            }
                        }
                    }
                };
                // The lookup is passed to GroupManager's postWork instead of being run on the
                // calling thread here.
                GroupManager.get().postWork(proc);
            }
        }
    }
    public static final String TAG="Drive";
}
