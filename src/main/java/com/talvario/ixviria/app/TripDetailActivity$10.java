package com.talvario.ixviria.app;

import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapPrimaryLineType;
import com.talvario.sdk.types.TripState;

/* Lookup tables used by the enum switches in TripDetailActivity. */
public class TripDetailActivity$10 {
    /**
     * Each table maps an enum ordinal to a case number; slots left at 0 match no case, so a switch
     * on an unlisted constant runs no branch.
     */
    public static final int[] $SwitchMap$com$talvario$sdk$types$TripState = new int[TripState.values().length];
    public static final int[] $SwitchMap$com$talvario$sdk$types$MapEventType = new int[MapEventType.values().length];
    /**
     * Sizes follow values().length, so any constant not listed below gets a 0 slot, not an index
     * error.
     */
    public static final int[] $SwitchMap$com$talvario$sdk$types$MapPrimaryLineType = new int[MapPrimaryLineType.values().length];

    static {
        // If a constant is missing from the enum at runtime, NoSuchFieldError is caught here; that
        // slot stays 0 and the remaining entries still load.
        try {
            // These numbers must match the switch labels; in LoadMapTask$1, 2 and 3 share the
            // not-scored branch.
            $SwitchMap$com$talvario$sdk$types$TripState[TripState.RECORDING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$TripState[TripState.WAITING_FOR_UPLOAD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$TripState[TripState.WAITING_FOR_RESULTS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$TripState[TripState.COMPLETE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapEventType[MapEventType.HARD_ACCEL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapEventType[MapEventType.HARD_BRAKE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapEventType[MapEventType.HARD_TURN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapEventType[MapEventType.SPEEDING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapEventType[MapEventType.PHONE_MOVED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapPrimaryLineType[MapPrimaryLineType.SPEEDING_LOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapPrimaryLineType[MapPrimaryLineType.SPEEDING_MEDIUM.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapPrimaryLineType[MapPrimaryLineType.SPEEDING_HIGH.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$talvario$sdk$types$MapPrimaryLineType[MapPrimaryLineType.ESTIMATED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
