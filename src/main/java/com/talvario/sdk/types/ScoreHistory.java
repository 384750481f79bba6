/*
 * Score history for one scoring category: the category handle plus a list of dated scores, mapped
 * from JSON.
 */
package com.talvario.sdk.types;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ScoreHistory {

    public enum Handle {
        @SerializedName("overall") OVERALL,
        @SerializedName("accel") ACCELERATION,
        @SerializedName("brake") BRAKING,
        @SerializedName("speeding") SPEEDING,
        @SerializedName("turn") CORNERING,
        @SerializedName("distraction") DISTRACTION,
        @SerializedName("distance") DISTANCE,
        @SerializedName("smoothness") SMOOTHNESS,
        @SerializedName("timeofday") TIME_OF_DAY,
        @SerializedName("roads") ROADS,
        @SerializedName("coverage") COVERAGE,
        @SerializedName("night") NIGHT
    }

    public ScoreHistory.Handle handle;
    /**
     * The dated score points for this handle.
     */
    public ArrayList<DateScore> data;

}
