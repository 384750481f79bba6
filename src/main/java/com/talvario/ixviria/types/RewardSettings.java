/*
 * Gson-mapped reward configuration: snake_case JSON keys map onto final camelCase fields. These
 * hold the reward levels, the units, the program start and end times, an interval in days and a
 * minimum distance. Each level pairs a score threshold with a reward amount, both floats.
 */
package com.talvario.ixviria.types;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class RewardSettings {
    @SerializedName("reward_levels")
    public final List<RewardLevels> rewardLevels;
    @SerializedName("reward_units")
    public final String rewardUnits;
    @SerializedName("program_start_date_time")
    public final Date programStartDateTime;
    @SerializedName("program_end_date_time")
    public final Date programEndDateTime;
    @SerializedName("reward_interval_days")
    public final int rewardIntervalDays;
    /**
     * Whole number, read from the minimum_distance_km key.
     */
    @SerializedName("minimum_distance_km")
    public final int minimumDistanceKM;

    /**
     * Stores each argument as given. The levels list is kept by reference, not copied, and nothing
     * checks that start precedes end.
     */
    public RewardSettings(List<RewardLevels> rewardLevels, String rewardUnits, Date programStartDateTime, Date programEndDateTime, int rewardIntervalDays,
            int minimumDistanceKM) {
        this.rewardLevels = rewardLevels;
        this.rewardUnits = rewardUnits;
        this.programStartDateTime = programStartDateTime;
        this.programEndDateTime = programEndDateTime;
        this.rewardIntervalDays = rewardIntervalDays;
        this.minimumDistanceKM = minimumDistanceKM;
    }

    /**
     * A non-static inner class, so each instance built through its constructor holds a reference
     * to an enclosing RewardSettings.
     */
    public class RewardLevels {
        @SerializedName("score_threshold")
        public final float scoreThreshold;
        @SerializedName("reward_amount")
        public final float rewardAmount;

        public RewardLevels(float scoreThreshold, float rewardAmount) {
            this.scoreThreshold = scoreThreshold;
            this.rewardAmount = rewardAmount;
        }

        @Override
        public String toString() {
            return "RewardLevels{" +
                    "scoreThreshold=" + scoreThreshold +
                    ", rewardAmount=" + rewardAmount +
                    '}';
        }
    }

    /**
     * Includes the levels through their own toString, one RewardLevels{...} per entry.
     */
    @Override
    public String toString() {
        return "RewardSettings{" +
                "rewardLevels=" + rewardLevels +
                ", rewardUnits='" + rewardUnits + '\'' +
                ", programStartDateTime=" + programStartDateTime +
                ", programEndDateTime=" + programEndDateTime +
                ", rewardIntervalDays=" + rewardIntervalDays +
                ", minimumDistanceKM=" + minimumDistanceKM +
                '}';
    }
}
