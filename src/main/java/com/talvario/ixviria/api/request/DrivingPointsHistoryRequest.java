/*
 * Holds a from and a to filter as plain strings. No order or format check is made, so callers must
 * supply a valid range.
 */
package com.talvario.ixviria.api.request;

public class DrivingPointsHistoryRequest {
    public String filterFrom;
    public String filterTo;

    public DrivingPointsHistoryRequest(String filterFrom, String filterTo) {
        this.filterFrom = filterFrom;
        this.filterTo = filterTo;
    }

    public String toString() {
        return "DrivingPointsHistoryRequest{" +
                "filterFrom='" + filterFrom + '\'' +
                ", filterTo='" + filterTo + '\'' +
                '}';
    }
}
