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

    public enum Kind {
        /** The server answered with a status outside 200-299. */
        HTTP,
        /** An IOException while talking to the server. */
        NETWORK,
        /** Any other failure, e.g. a body that could not be converted. */
        UNEXPECTED
    }

    private final String url;
    private final Response<?> response;
    private final Kind kind;
    private final Retrofit retrofit;
    private ErrorResponse errorBody;
    private boolean errorBodyRead;

    public static RetrofitException httpError(String url, Response<?> response, Retrofit retrofit) {
        String message = response.code() + " " + response.message();
        return new RetrofitException(message, url, response, Kind.HTTP, null, retrofit);
    }

    public static RetrofitException networkError(IOException exception) {
        return new RetrofitException(exception.getMessage(), null, null, Kind.NETWORK, exception, null);
    }

    public static RetrofitException unexpectedError(Throwable exception) {
        return new RetrofitException(exception.getMessage(), null, null, Kind.UNEXPECTED, exception, null);
    }

    RetrofitException(String message, String url, Response<?> response, Kind kind, Throwable exception, Retrofit retrofit) {
        super(message, exception);
        this.url = url;
        this.response = response;
        this.kind = kind;
        this.retrofit = retrofit;
    }

    public Kind getKind() {
        return kind;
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
