package com.talvario.ixviria.api.response;

/**
 * The answer to a PIN verification: the token and app user id the app API calls authenticate
 * with, and the SDK account's user id and auth code for authenticatePin.
 */
public class PinResponse {

    public Result result;

    public static class Result {
        public String token;
        public String appUserId;
        public String userId;
        public String authCode;
    }
}
