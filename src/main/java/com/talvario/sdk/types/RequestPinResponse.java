package com.talvario.sdk.types;

/**
 * The server's answer to a PIN request; a success means a PIN was sent.
 */
public class RequestPinResponse extends AppServerResponse {
    public RequestPinResponse() {
    }

    @Override
    public String toString() {
        return "RequestPinResponse{} " + super.toString();
    }
}
