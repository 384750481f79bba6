package com.talvario.sdk.types;

import java.util.List;

/**
 * Why an automatic or tag trip start would be refused now.
 */
public enum NonStartReasons {
    NO_AUTH,
    LOCATION_PERMISSION_MISSING,
    LOCATION_DISABLED,
    ACTIVITY_RECOGNITION_PERMISSION_MISSING,
    BT_DISABLED,
    STANDBY,
    LOW_BATTERY,
    POWER_SAVE,
    OFF_DUTY;

    /**
     * Same reasons in the same order; two nulls are equal.
     */
    public static boolean equalLists(List<NonStartReasons> a, List<NonStartReasons> b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b);
    }
}
