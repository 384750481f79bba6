/*
 * Wraps a single access code, set only through the constructor and shown by toString.
 */
package com.talvario.ixviria.api.request;

public class BarcodeRequest {
    private String accessCode;

    public BarcodeRequest(String accessCode) {
        this.accessCode = accessCode;
    }

    public String toString() {
        return "BarcodeRequest{" +
                "accessCode='" + accessCode + '\'' +
                '}';
    }
}
