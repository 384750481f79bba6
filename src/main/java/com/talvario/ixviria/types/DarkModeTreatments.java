/*
 * Maps dark-mode modes to and from integer codes, and holds treatments, each a key, a description
 * and a list of schedule entries that pair an end time with a mode.
 */
package com.talvario.ixviria.types;

import java.util.Date;
import java.util.List;

public class DarkModeTreatments {
    public enum Mode{ DARK, SEMILIVE, LIVE }
    /**
     * The codes differ from declaration order: 0 is DARK, 1 is LIVE and 2 is SEMILIVE, so
     * ordinal() cannot stand in for them. Any other code falls back to LIVE, so fromInt(7) gives
     * LIVE.
     */
    public static Mode fromInt(int thisMode) {
        switch(thisMode) {
            case 0: return Mode.DARK;
            case 1: return Mode.LIVE;
            case 2: return Mode.SEMILIVE;
            default:
                return Mode.LIVE;
        }
    }

    /**
     * Inverse of fromInt for codes 0 to 2. LIVE reaches the default and yields 1, so fromInt(7)
     * followed by toInt gives 1, not 7. A null mode throws NullPointerException at the switch.
     */
    public static int toInt(Mode thisMode) {
        switch(thisMode) {
            case DARK: return 0;
            case SEMILIVE: return 2;
            default:
                return 1;
        }
    }

    static public class Schedule {
        public final Date endDatetime;
        public final Mode mode;

        public Schedule(Date datetime, Mode mode) {
            this.endDatetime = datetime;
            this.mode = mode;
        }

        @Override
        public String toString() {
            return "Schedule{" +
                    "endDatetime=" + endDatetime +
                    ", mode=" + mode +
                    '}';
        }
    }
    static public class Treatment {
        public final String key;
        public final String description;
        public final List<Schedule> schedule;

        /**
         * Stores the list reference as given, without copying it.
         */
        public Treatment(String key, String description, List<Schedule> schedule) {
            this.key = key;
            this.description = description;
            this.schedule = schedule;
        }

        @Override
        public String toString() {
            return "Treatment{" +
                    "key='" + key + '\'' +
                    ", description='" + description + '\'' +
                    ", schedule=" + schedule +
                    '}';
        }
    }

    public final List<Treatment> treatments;

    public DarkModeTreatments(List<Treatment> treatments) {
        this.treatments = treatments;
    }

    @Override
    public String toString() {
        return "Treatments{" +
                "treatments=" + treatments +
                '}';
    }
}
