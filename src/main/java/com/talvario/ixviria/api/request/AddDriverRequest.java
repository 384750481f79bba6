/*
 * Pairs a first name and cell phone number, set by the constructor and shown by toString. There
 * are no setters.
 */
package com.talvario.ixviria.api.request;

public class AddDriverRequest {

    private String firstName;
    private String cellPhoneNumber;

    public AddDriverRequest(String firstName, String cellPhoneNumber) {
        this.firstName = firstName;
        this.cellPhoneNumber = cellPhoneNumber;
    }

    public String toString() {
        return "AddDriverRequest{" +
                "firstName='" + firstName + '\'' +
                ", cellPhoneNumber='" + cellPhoneNumber + '\'' +
                '}';
    }
}
