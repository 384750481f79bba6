/*
 * Holds the best and current streak for five driving categories as Gson fills them. It converts
 * them either to a map keyed by Streak.Handle or to a list of Streak objects, and both conversions
 * go through a map built once on first use.
 */
package com.talvario.ixviria.types.groups;

import com.talvario.sdk.types.Streak;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreakSet {
    public static Type SERIALIZABLE_TYPE = new TypeToken<StreakSet>() {
    }.getType();

    public StreakValue distraction;
    public StreakValue speeding;
    public StreakValue brake;
    public StreakValue accel;
    public StreakValue turn;

    public static class StreakValue {
        public Streak.BestStreak best;
        public Streak.CurrentStreak current;

        @Override
        public String toString() {
            return String.format("{current = %s, best = %s}", current, best);
        }
    }

    /**
     * Lazily filled cache, marked transient so Gson skips it.
     */
    public transient HashMap<Streak.Handle, StreakValue> mDataMap = null;

    /**
     * Captures the field values at the first call; reassigning a field afterwards does not update
     * the map.
     */
    public HashMap<Streak.Handle, StreakValue> getDataMap() {
        if (mDataMap == null) {
            mDataMap = new HashMap<>();
            mDataMap.put(Streak.Handle.DISTRACTION, distraction);
            mDataMap.put(Streak.Handle.SPEEDING, speeding);
            mDataMap.put(Streak.Handle.BRAKING, brake);
            mDataMap.put(Streak.Handle.ACCELERATION, accel);
            mDataMap.put(Streak.Handle.CORNERING, turn);
        }

        return mDataMap;
    }

    /**
     * Builds one Streak per handle, five in all, in HashMap iteration order, which is not fixed.
     * Every category field must be non-null, since a missing one throws NullPointerException at
     * streakData.best.
     */
    public List<Streak> toLegacyStreakList() {
        ArrayList<Streak> list = new ArrayList<>();
        for (Streak.Handle handle : getDataMap().keySet()) {
            // Reads mDataMap directly, relying on the getDataMap() call in the loop header having
            // filled it.
            StreakValue streakData = mDataMap.get(handle);
            Streak streak = new Streak();
            streak.handle = handle;
            streak.best = streakData.best;
            streak.current = streakData.current;
            list.add(streak);
        }

        return list;
    }

    @Override
    public String toString() {
        return String.format("{distraction = %s, speeding = %s, brake = %s, accel = %s, turn = %s}",
                distraction, speeding, brake, accel, turn);
    }
}
