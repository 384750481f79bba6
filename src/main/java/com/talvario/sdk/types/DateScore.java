package com.talvario.sdk.types;

import java.util.Date;

/**
 * One point of a score history: the score on a date.
 */
public class DateScore {
    public Date date;
    public float score;

    @Override
    public String toString() {
        return "DateScore [date=" + date + ", score=" + score + "]";
    }
}
