package com.talvario.ixviria.api;

/**
 * The body the app API sends with an error status: {"errorMessage":{"code":...,"message":"..."}}.
 * RetrofitException.getErrorBodyAs reads it; DwFragment shows the message when it is not empty.
 */
public class ErrorResponse {

    public ErrorMessage errorMessage;

    public static class ErrorMessage {
        public String code;
        public String message;
    }
}
