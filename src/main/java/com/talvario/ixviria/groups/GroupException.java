package com.talvario.ixviria.groups;

import com.talvario.sdk.util.GsonHelper;

import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashSet;

/**
 * Generic Exception class for group endpoint errors/exceptions:
 * wraps HTTP error codes as well a custom error codes packaged
 * in the error body of HTTP responses, along with error description
 *
 */

public class GroupException extends RuntimeException {
    /**
     * Lets parse check a name before valueOf, so an unknown code gives null instead of an
     * IllegalArgumentException.
     */
    public static HashSet<String> _keySet = new HashSet<String>();

    static {
        // Filled here once the enum has finished initialising.
        for (ERROR_CODE e : ERROR_CODE.values()) {
            _keySet.add(e.name());
        }
    }

    public int mHttpResponseCode = 400;
    public String mUserMessage = null;
    public String mRawBody;
    public Error mError;

    public GroupException(int code, String body) {
        // The raw body doubles as the exception message.
        super(body);

        this.mRawBody = body;
        this.mHttpResponseCode = code;
        Type errorMap = new TypeToken<Error>(){}.getType();
        // The body is parsed as an Error. A body that is not JSON leaves mError null.
        try {
            mError = GsonHelper.getGson().fromJson(this.mRawBody, errorMap);
        } catch (JsonParseException e) {
            mError = null;
        }
    }

    /**
     * Returns the raw response body.
     */
    public String getBody() {
        return this.mRawBody;
    }

    public Error getError(){
        return mError;
    }

    /**
     * Returns the HTTP response code.
     */
    public int getResponseCode() {
        return this.mHttpResponseCode;
    }

    public String getUserMessage() {
        return this.mUserMessage;
    }

    public void setUserMessage(String message) {
        this.mUserMessage = message;
    }

    @Override
    public String toString(){
        return this.mError != null ? this.mError.toString() : super.toString();
    }

    /**
     * Supported Error Codes
     *
     */

    public static enum ERROR_CODE {
        INTERNAL_SERVER_ERROR,
        REMOTE_SERVER_ERROR,
        NOT_SUPPORTED,
        VALIDATION_ERROR,

        CREATE_FORBIDDEN,
        UPDATE_FORBIDDEN,
        DELETE_FORBIDDEN,

        DUPLICATE_INVITATION,
        PARSE_ERROR,
        ADMIN_INVITE_ONLY,

        INVITATION_CODE_EXPIRED,
        INVITATION_CODE_LIMIT_EXCEEDED,
        WRONG_USER_USED_INVITATION_CODE,

        ADMIN_PROMOTE_ONLY,
        CANNOT_CHANGE_MEMBERSHIP_STATUS,

        CANNOT_DELETE_ADMIN,
        INVALID_INVITATION_CODE,
        MUST_SPECIFY_GROUP_OR_INVITATION_CODE;

        private ERROR_CODE() {
        }

        /**
         * Returns null for null or unrecognised codes. Callers must handle null rather than a
         * default constant.
         */
        public static ERROR_CODE parse(String str) {
            if (GroupException._keySet.contains(str)) {
                return Enum.valueOf(ERROR_CODE.class, str);
            }
            return null;
        }
    }

    /**
     * Error body of the form:
     * {"error_code_str": ..., "error_detail": { "description": ...}}
     */

    public static class ErrorDetail {
        public String description;

        @Override
        public String toString(){
            return String.format("{description: \"%s\"}", this.description);
        }
    }

    public static class Error {
        @SerializedName("error_code_str")
        public String errorCode;

        @SerializedName("error_detail")
        public ErrorDetail errorDetail;

        @Override
        public String toString(){
            // Example: {error_detail: {description: "x"}, error_code: PARSE_ERROR}.
            return String.format("{error_detail: %s, error_code: %s}",
                this.errorDetail, this.errorCode);
        }

        public ERROR_CODE getCode(){
            return ERROR_CODE.parse(this.errorCode);
        }
    }
}
