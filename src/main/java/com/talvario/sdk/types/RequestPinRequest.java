package com.talvario.sdk.types;

/**
 * Asks the server to send a sign-in PIN to the user with this email.
 */
public class RequestPinRequest {
    public String email;

    public RequestPinRequest() {
    }

    public static RequestPinRequest withEmail(String email) {
        RequestPinRequest request = new RequestPinRequest();
        request.email = email;
        return request;
    }

    @Override
    public String toString() {
        return "RequestPinRequest{email='" + email + "'}";
    }
}
