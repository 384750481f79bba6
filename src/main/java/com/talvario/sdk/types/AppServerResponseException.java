/*
 * Models an app server error as a throwable NetworkException and reads it from the JSON error
 * body. The nested Reader pulls each field out by hand. It reuses AppServerErrorCodeDeserializer
 * for the code and the shared Gson for error_info, and always builds the exception with httpCode
 * 0, so the real status must be filled in after parsing.
 */
package com.talvario.sdk.types;

import com.talvario.sdk.util.GsonHelper;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * An error reported by the app server, read from an error body such as
 * {"error_code": 1, "error_message": "...", "error_info": {"conflict_fields": ["email"]}}.
 * httpCode is set by the network layer.
 */
@JsonAdapter(AppServerResponseException.Reader.class)
public class AppServerResponseException extends NetworkException {
    /**
     * Null when the body had no error_code; a code that is present but unrecognised becomes
     * INTERNAL_ERROR.
     */
    public AppServerErrorCode errorCode;
    public AppServerErrorInfo errorInfo;
    public String errorMessage;
    public String errorDetail;

    public AppServerResponseException(int httpCode, AppServerErrorCode errorCode, AppServerErrorInfo errorInfo,
                                      String errorMessage, String errorDetail) {
        super(httpCode);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }

    @Override
    public String getMessage() {
        // Built at call time, so it shows an httpCode set after parsing. For example, 409 with
        // code 1 gives "HTTP 409 ALREADY_REGISTERED …", and a missing code or message prints as
        // "null".
        return "HTTP " + httpCode + " " + errorCode + " " + errorMessage;
    }

    @Override
    public String toString() {
        return "AppServerResponseException{httpCode=" + httpCode + ", errorCode=" + errorCode
                + ", errorMessage='" + errorMessage + "', errorInfo=" + errorInfo + "}";
    }

    /**
     * Reads the error body field by field; Gson cannot build a Throwable reflectively.
     */
    public static class Reader implements JsonDeserializer<AppServerResponseException> {
        @Override
        public AppServerResponseException deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Anything but a JSON object, including a bare string or JSON null, fails the whole
            // parse instead of yielding an empty error.
            if (json == null || !json.isJsonObject()) {
                throw new JsonParseException("not an error object: " + json);
            }
            JsonObject o = json.getAsJsonObject();
            // Present, non-null codes go through the same deserializer used for the enum, so
            // unknown codes become INTERNAL_ERROR while absent ones stay null.
            AppServerErrorCode code = o.has("error_code") && !o.get("error_code").isJsonNull()
                    ? new AppServerErrorCodeDeserializer().deserialize(o.get("error_code"), AppServerErrorCode.class, context)
                    : null;
            // error_info is read only when it is an object; an array or string there is ignored
            // rather than failing the parse.
            AppServerErrorInfo info = o.has("error_info") && o.get("error_info").isJsonObject()
                    ? GsonHelper.getGson().fromJson(o.get("error_info"), AppServerErrorInfo.class)
                    : null;
            // getAsString also accepts numbers and booleans, so a numeric message becomes its text
            // form; a nested object here would throw.
            String message = o.has("error_message") && !o.get("error_message").isJsonNull()
                    ? o.get("error_message").getAsString() : null;
            String detail = o.has("error_detail") && !o.get("error_detail").isJsonNull()
                    ? o.get("error_detail").getAsString() : null;
            // The body does not carry the HTTP status, hence the 0.
            return new AppServerResponseException(0, code, info, message, detail);
        }
    }
}
