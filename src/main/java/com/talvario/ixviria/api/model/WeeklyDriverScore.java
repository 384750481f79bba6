package com.talvario.ixviria.api.model;

import java.util.Date;

/**
 * Points earned in one weekly cycle, out of maxPoints.
 */
public class WeeklyDriverScore {

    public Date cycleStartDate;
    public Date cycleEndDate;
    public int points;
    public int maxPoints;
}
