package com.talvario.sdk.types;

/**
 * One driving tip: its text and the code of the driving behaviour it is about.
 */
public class DrivingTip {

    /**
     * The behaviours a tip can be about, by the code the server gives them. A tip with a code not
     * listed here is GENERAL.
     */
    public enum DrivingTipType {
        GENERAL("0"),
        ACCELERATION("1"),
        BRAKING("2"),
        CORNERING("3"),
        SPEEDING("4"),
        PHONE_DISTRACTION("5");

        private final String code;

        DrivingTipType(String code) {
            this.code = code;
        }

        public static DrivingTipType fromCode(String code) {
            for (DrivingTipType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return GENERAL;
        }
    }

    public String text;
    public String type;

    public DrivingTip(String text, String type) {
        this.text = text;
        this.type = type;
    }

    public DrivingTipType getTipType() {
        return DrivingTipType.fromCode(type);
    }

    @Override
    public String toString() {
        return "DrivingTip [type=" + type + ", text=" + text + "]";
    }
}
