/*
 * Wraps one end date string and passes it through unchanged, with no format check.
 */
package com.talvario.ixviria.api.request;

public class UpdateEndDateRequest {

    private String endDate;

    public UpdateEndDateRequest(String endDate) {
        this.endDate = endDate;
    }

    public String toString() {
        return "UpdateEndDateRequest{" +
                "endDate='" + endDate + '\'' +
                '}';
    }
}
