package com.talvario.sdk.types;

import java.util.Date;

/**
 * When standby ends; endDate is null when the service is not in standby.
 */
public class StandbyEndDate {
    public final Date endDate;

    public StandbyEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        return "StandbyEndDate [endDate=" + endDate + "]";
    }
}
