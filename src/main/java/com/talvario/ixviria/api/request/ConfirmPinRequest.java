/*
 * Bundles a legal reference, device id and PIN. The fields are public, so they can be changed
 * after construction, and toString prints all three.
 */
package com.talvario.ixviria.api.request;

public class ConfirmPinRequest {
    public String legalRef;
    public String deviceId;
    public String pin;

    public ConfirmPinRequest(String legalRef, String deviceId, String pin) {
        this.legalRef = legalRef;
        this.deviceId = deviceId;
        this.pin = pin;
    }

    public String toString() {
        return "ConfirmPinRequest{" +
                "legalRef='" + legalRef + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", pin='" + pin + '\'' +
                '}';
    }
}
