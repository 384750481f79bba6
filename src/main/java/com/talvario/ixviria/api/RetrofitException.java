package com.talvario.ixviria.api;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * What every LanteTraApiService call fails with (RxErrorHandlingCallAdapterFactory wraps each
 * error): an HTTP error status with the server's response, a network failure, or anything else.
 */
public class RetrofitException extends RuntimeException {

    private final Response<?> response;
    private final Retrofit retrofit;
    private ErrorResponse errorBody;
    private boolean errorBodyRead;

    public static RetrofitException httpError(Response<?> response, Retrofit retrofit) {
        String message = response.code() + " " + response.message();
        return new RetrofitException(message, response, null, retrofit);
    }

    public static RetrofitException otherError(Throwable exception) {
        return new RetrofitException(exception.getMessage(), null, exception, null);
    }

    RetrofitException(String message, Response<?> response, Throwable exception, Retrofit retrofit) {
        super(message, exception);
        this.response = response;
        this.retrofit = retrofit;
    }

    /**
     * The HTTP status for an HTTP error, 0 for the other kinds.
     */
    public int getCode() {
        return response == null ? 0 : response.code();
    }

    /**
     * The error body read as an ErrorResponse, or null when there is no body or it is not one.
     * The body can be read only once, so the first result is kept.
     */
    public synchronized ErrorResponse getErrorBodyAs() {
        if (errorBodyRead) {
            return errorBody;
        }
        errorBodyRead = true;
        if (response == null || response.errorBody() == null || retrofit == null) {
            return null;
        }
        try {
            Converter<ResponseBody, ErrorResponse> converter =
                    retrofit.responseBodyConverter(ErrorResponse.class, new Annotation[0]);
            errorBody = converter.convert(response.errorBody());
        } catch (IOException | RuntimeException e) {
            errorBody = null;
        }
        return errorBody;
    }
}
