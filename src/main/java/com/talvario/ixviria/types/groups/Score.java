/*
 * Holds one user's dated score snapshot as Gson fills it, with one nullable Float per scoring
 * category. It also offers those categories as a map keyed by ScoreHistory.Handle, for code that
 * looks scores up by handle. The map is built lazily on the first request and then cached.
 */
package com.talvario.ixviria.types.groups;

import com.talvario.ixviria.types.ResultSegment;
import com.talvario.sdk.types.ScoreHistory;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

public class Score implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<Score>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<Score>>() {
    }.getType();

    public Date date;
    public Integer user_id;

    /**
     * Category values; any of them may be null when the response omits it.
     */
    public Float km;
    public Float accel;
    public Float brake;
    public Float distraction;
    public Float speeding;
    public Float turn;
    public Float timeofday;
    public Float night;
    public Float roads;
    public Float smoothness;
    public Float distance;
    public Float coverage;
    public Float trips;
    public Float overall;

    /**
     * Cache for getDataMap(), marked transient so Gson neither writes nor reads it.
     */
    public transient HashMap<ScoreHistory.Handle, Float> mDataMap = null;

    /**
     * Built once from the field values at the first call, so later changes to the fields do not
     * show up in the map. Twelve handles are mapped; km and trips get no entry, and a null field
     * becomes a null value.
     */
    public HashMap<ScoreHistory.Handle, Float> getDataMap() {
        if (mDataMap == null) {
            mDataMap = new HashMap<>();
            mDataMap.put(ScoreHistory.Handle.ACCELERATION, accel);
            mDataMap.put(ScoreHistory.Handle.BRAKING, brake);
            mDataMap.put(ScoreHistory.Handle.CORNERING, turn);
            mDataMap.put(ScoreHistory.Handle.COVERAGE, coverage);
            mDataMap.put(ScoreHistory.Handle.DISTANCE, distance);
            mDataMap.put(ScoreHistory.Handle.DISTRACTION, distraction);
            mDataMap.put(ScoreHistory.Handle.SMOOTHNESS, smoothness);
            mDataMap.put(ScoreHistory.Handle.SPEEDING, speeding);
            mDataMap.put(ScoreHistory.Handle.ROADS, roads);
            mDataMap.put(ScoreHistory.Handle.NIGHT, night);
            mDataMap.put(ScoreHistory.Handle.TIME_OF_DAY, timeofday);
            mDataMap.put(ScoreHistory.Handle.OVERALL, overall);
        }
        return mDataMap;
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        // Serializing by runtime class makes Gson include a subclass's declared fields too.
        return GsonHelper.getGson().toJson(this, this.getClass());
    }
}
