/*
 * Holds a phone number, PIN and device id, all public. Each stays null after the empty constructor
 * until assigned.
 */
package com.talvario.ixviria.api.request;

public class PinRequest {

    public String cellPhoneNumber;
    public String pin;

    public String deviceId;

    public PinRequest() {
    }

    public String toString() {
        return "PinRequest{" +
                "cellPhoneNumber='" + cellPhoneNumber + '\'' +
                ", pin='" + pin + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
