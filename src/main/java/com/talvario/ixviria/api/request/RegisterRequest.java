/*
 * Builds a registration body from a cell number, an optional first name, an end date and one
 * rental number placed in attributeList. Both constructors overwrite the default endDate, so a
 * null argument yields null rather than the default.
 */
package com.talvario.ixviria.api.request;

import java.util.ArrayList;
import java.util.List;

public class RegisterRequest {

    public String cellPhoneNumber;
    /**
     * Stays true unless changed after construction, because neither constructor touches it.
     */
    public boolean clientConsent = true;
    public String firstName = null;
    /**
     * Default end date, replaced by the endDate argument of either constructor.
     */
    public String endDate = "9999-12-31 17:30";
    /**
     * Each constructor adds exactly one entry: passing new RentalNumber("R1") gives a one-element
     * list holding key RENTAL_AGR_NO and value R1.
     */
    public List<RentalNumber> attributeList = new ArrayList<RentalNumber>();

    public RegisterRequest(String cellPhoneNumber, RentalNumber rentalNumber, String endDate) {
        this.cellPhoneNumber = cellPhoneNumber;
        this.endDate = endDate;
        this.attributeList.add(rentalNumber);
    }

    public RegisterRequest(String firstName, String cellPhoneNumber, RentalNumber rentalNumber
    , String endDate) {
        this.cellPhoneNumber = cellPhoneNumber;
        this.firstName = firstName;
        this.endDate = endDate;
        this.attributeList.add(rentalNumber);
    }

    public static class RentalNumber {
        /**
         * The key is fixed, so every attribute carries this tag and only value varies.
         */
        public String key = "RENTAL_AGR_NO";
        public String value;

        public RentalNumber(String value) {
            this.value = value;
        }
    }

    /**
     * RentalNumber defines no toString, so the list prints each entry's default Object
     * representation.
     */
    public String toString() {
        return "RegisterRequest{" +
                "cellPhoneNumber='" + cellPhoneNumber + '\'' +
                ", clientConsent=" + clientConsent +
                ", firstName='" + firstName + '\'' +
                ", endDate='" + endDate + '\'' +
                ", attributeList=" + attributeList +
                '}';
    }
}
