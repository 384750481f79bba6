/*
 * Holds one public filterFrom string, set by the constructor with no parsing or validation.
 */
package com.talvario.ixviria.api.request;

public class DrivingAppRequest {
    public String filterFrom;

    public DrivingAppRequest(String filterFrom) {
        this.filterFrom = filterFrom;
    }

    public String toString() {
        return "DrivingAppRequest{" +
                "filterFrom='" + filterFrom + '\'' +
                '}';
    }
}
