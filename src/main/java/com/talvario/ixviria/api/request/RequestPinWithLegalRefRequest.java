/*
 * Holds only a legal reference, private and set once by the constructor, with no getter.
 */
package com.talvario.ixviria.api.request;

public class RequestPinWithLegalRefRequest {

    private String legalRef;

    public RequestPinWithLegalRefRequest(String legalRef) {
        this.legalRef = legalRef;
    }

    public String toString() {
        return "RequestPinWithLegalRefRequest{" +
                "legalRef='" + legalRef + '\'' +
                '}';
    }
}
