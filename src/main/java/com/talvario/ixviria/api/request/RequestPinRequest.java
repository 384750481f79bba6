/*
 * Holds three public strings, a cell number plus first and last name, set together by the
 * constructor. Unlike RequestPinWithLegalRefRequest, it identifies the person by phone and name.
 */
package com.talvario.ixviria.api.request;

public class RequestPinRequest {

    public String cellPhoneNumber;
    public String firstName;
    public String lastName;

    public RequestPinRequest(String cellPhoneNumber, String firstName, String lastName) {
        this.cellPhoneNumber = cellPhoneNumber;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String toString() {
        return "RequestPinRequest{" +
                "cellPhoneNumber='" + cellPhoneNumber + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                '}';
    }
}
