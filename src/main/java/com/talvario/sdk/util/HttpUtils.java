package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Response;
import okhttp3.Request;

/**
 * Holds HTTP-related utilities.
 */
public class HttpUtils {

    // HTTP headers -- common
    public static final String CMT_API_HEADER_KEY       = "X-Cmt-Api-Key";
    public static final String CMT_DEVICE_ID_HEADER_KEY = "X-Cmt-Deviceid";
    public static final String CMT_LOCALE_HEADER_KEY    = "X-Cmt-Locale";
    public static final String CMT_SESSION_ID_HEADER_KEY= "X-Cmt-Session-id";
    public static final String CMT_TIMESTAMP_HEADER_KEY = "X-Cmt-Timestamp";
    public static final String CMT_USER_ID_HEADER_KEY   = "X-Cmt-Userid";
    public static final String CMT_VERSION_HEADER_KEY   = "X-Cmt-Version";
    public static final String CONTENT_TYPE_HEADER_KEY  = "Content-Type";
    public static final String CONTENT_ENCODING_HEADER_KEY = "Content-Encoding";
    public static final String CONTENT_RANGE_HEADER_KEY = "Content-Range";
    public static final String CONTENT_SIZE_HEADER_KEY  = "Content-Size";

    // HTTP headers -- AWS credentials
    public static final String CMT_AWS_ACCESS_KEY_HEADER_KEY    = "X-Cmt-Aws-Access-Key";
    public static final String CMT_AWS_SECRET_KEY_HEADER_KEY    = "X-Cmt-Aws-Secret-Key";
    public static final String CMT_AWS_SESSION_TOKEN_HEADER_KEY = "X-Cmt-Aws-Session-Token";

    // These are the keys in a JSON body that map to sensitive data.
    private static final String CMT_AWS_ACCESS_BODY_KEY = "access_key";
    private static final String CMT_AWS_EXPIRATION_BODY_KEY = "expiration";
    private static final String CMT_AWS_SECRET_KEY_BODY_KEY = "secret_key";
    private static final String CMT_AWS_SESSION_TOKEN_BODY_KEY = "session_token";
    private static final String CMT_FACEBOOK_TOKEN_BODY_KEY = "facebook_token";
    private static final String CMT_PUSH_TOKEN_BODY_KEY = "push_token";
    private static final String CMT_SESSION_ID_BODY_KEY = "session_id";

    /**
     * Upper bound, in characters of the serialized redacted body, before addSafeBodyToJson
     * truncates it.
     */
    public static final Integer MAX_HTTP_BODY_LENGTH  = 2500;

    private static final String TAG = "HttpUtils";

    // These keys from the HTTP header are whitelisted to be logged as is.
    public static final Set<String> WHITELISTED_HEADER_KEYS = Collections.unmodifiableSet(new HashSet<String>() {
        {
            add(CONTENT_ENCODING_HEADER_KEY);
            add(CONTENT_TYPE_HEADER_KEY);
            add(CMT_DEVICE_ID_HEADER_KEY);
            add(CMT_LOCALE_HEADER_KEY);
            add(CMT_TIMESTAMP_HEADER_KEY);
            add(CMT_VERSION_HEADER_KEY);
        }
    });

    // These are the sensitive keys that are redacted.
    public static final Set<String> SENSITIVE_HEADER_KEYS = Collections.unmodifiableSet(new HashSet<String>() {
        {
            add(CMT_API_HEADER_KEY);
            add(CMT_AWS_ACCESS_KEY_HEADER_KEY);
            add(CMT_AWS_SECRET_KEY_HEADER_KEY);
            add(CMT_AWS_SESSION_TOKEN_HEADER_KEY);
            add(CMT_SESSION_ID_HEADER_KEY);
        }
    });

    // These are the sensitive keys in the body that are redacted.
    public static final Set<String> SENSITIVE_BODY_KEYS = Collections.unmodifiableSet(new HashSet<String>() {
        {
            add(CMT_SESSION_ID_BODY_KEY);
            add(CMT_AWS_ACCESS_BODY_KEY);
            add(CMT_AWS_SECRET_KEY_BODY_KEY);
            add(CMT_AWS_SESSION_TOKEN_BODY_KEY);
            add(CMT_FACEBOOK_TOKEN_BODY_KEY);
            add(CMT_PUSH_TOKEN_BODY_KEY);
        }
    });

    // The literal keys for the pretty-printed JSON.
    private static final String CMT_PRETTY_PRINT_CODE_KEY = "code";
    private static final String CMT_PRETTY_PRINT_METHOD_KEY = "method";
    private static final String CMT_PRETTY_PRINT_HEADERS_KEY = "headers";
    private static final String CMT_PRETTY_PRINT_URL_KEY = "url";
    private static final String CMT_PRETTY_PRINT_BODY_KEY = "body";
    private static final String CMT_PRETTY_PRINT_TRUNCATED_KEY = "truncated";


    /**
     * Add the safe body JSON to the passed-in JSON.
     */
    public static void addSafeBodyToJson(JsonObject json, String bodyString) {
        // A null or empty body skips parsing and is logged as an empty object with truncated
        // false, so the "body" and "truncated" keys are present either way.
        if (bodyString != null && !bodyString.isEmpty()) {
            // Redaction runs before serialization, so the truncated text never holds the
            // unshortened sensitive values.
            JsonObject bodyJson = getJsonFromString(bodyString);
            JsonObject safeBodyJson = getSafeJsonFromBodyJson(bodyJson);

            Boolean truncated = false;

            // Truncate if necessary.
            String serializedBodyJson = getStringFromJson(safeBodyJson);
            // Example: a 3000-character serialized body is cut to its first 2500 characters plus
            // "...}", 2504 in all, and truncated is set to true.
            if (serializedBodyJson.length() > HttpUtils.MAX_HTTP_BODY_LENGTH) {
                truncated = true;

                // Adding a string with the body elements closing curly brace.
                // This isn't valid JSON, but is very unlikely to be parsed as
                // such.
                JsonElement pBody = new JsonPrimitive(serializedBodyJson.substring(0, HttpUtils.MAX_HTTP_BODY_LENGTH) + "...}");
                json.add("body", pBody);
            } else {
                JsonElement pBody = (safeBodyJson == null ? JsonNull.INSTANCE : safeBodyJson);
                json.add("body", pBody);
            }

            JsonElement pTruncated = new JsonPrimitive(truncated);
            json.add("truncated", pTruncated);
        } else {
            // By definition the length is zero.
            JsonElement pBody = new JsonObject();
            json.add("body", pBody);

            JsonElement pTruncated = new JsonPrimitive(false);
            json.add("truncated", pTruncated);
        }
    }

    /**
     * A light-weight method for checking if a request contains a header.
     */
    public static boolean checkHttpRequestHasHeader(Request request, String key) {
        // True only when the lookup gives a value that is neither null nor empty; a header present
        // with an empty value counts as absent.
        return (request.headers().get(key) != null && !request.headers().get(key).isEmpty());
    }

    /**
     * Given the request and the body string, return a safe JSON object that
     * is ready to be logged.
     */
    public static JsonObject getJsonForRequest(Request request, String bodyString, Boolean addBody) {
        JsonObject json = new JsonObject();

        JsonElement pMethod = new JsonPrimitive(request.method());
        json.add(CMT_PRETTY_PRINT_METHOD_KEY, pMethod);

        String requestUrl = request.url().toString();
        JsonElement pUrl = new JsonPrimitive(requestUrl);
        json.add(CMT_PRETTY_PRINT_URL_KEY, pUrl);

        JsonObject headersJson = getSafeJsonFromHeaders(request.headers());
        JsonElement pHeaders = (headersJson == null ? JsonNull.INSTANCE : headersJson);
        json.add(CMT_PRETTY_PRINT_HEADERS_KEY, pHeaders);

        // When addBody is false the result has no "body" or "truncated" key at all, and bodyString
        // is ignored.
        if (addBody) {
            addSafeBodyToJson(json, bodyString);
        }

        return json;
    }

    /**
     * Given the response and the body string, return a safe JSON object that
     * is ready to be logged.
     */
    public static JsonObject getJsonForResponse(Response response, String bodyString) {
        // Response output holds code, url and body but no headers; the body is always added,
        // unlike the request path.
        JsonObject json = new JsonObject();

        JsonElement pCode = new JsonPrimitive(response.code());
        json.add(CMT_PRETTY_PRINT_CODE_KEY, pCode);

        String responseUrl = response.request().url().toString();
        JsonElement pUrl = new JsonPrimitive(responseUrl);
        json.add(CMT_PRETTY_PRINT_URL_KEY, pUrl);

        addSafeBodyToJson(json, bodyString);

        return json;
    }

    /**
     * Consolidate the gson.fromJson simple function call.
     */
    private static JsonObject getJsonFromString(String bodyString) {
        try {
            JsonObject json = GsonHelper.getGson().fromJson(bodyString, JsonObject.class);
            return (json == null ? new JsonObject() : json);
        } catch (JsonParseException | ClassCastException e) {
            CLog.w(TAG, "Body is not a JSON object");
            return new JsonObject();
        }
    }

    /**
     * Given the JSON version of the body, return a safe JSON object that is
     * ready to be logged.
     */
    public static JsonObject getSafeJsonFromBodyJson(JsonObject json) {
        // Only top-level keys are examined; nested values are copied without looking inside them.
        JsonObject safeBody = new JsonObject();
        for (String key : json.keySet()) {
            JsonElement v = json.get(key);
            String value;

            // Only redact keys that might exist as a string.
            if (v instanceof JsonPrimitive) {
                // A sensitive key is shortened only in this branch; the same key holding a value
                // of another kind falls to the else branch and is copied unchanged.
                if (SENSITIVE_BODY_KEYS.contains(key)) {
                    value = v.getAsString();
                    value = StringUtils.getShortenedString(value);
                    safeBody.addProperty(key, value);
                } else {
                    safeBody.add(key, v);
                }
            }

            // JSON objects or other types that can't have sensitive values are included as is.
            else {
                safeBody.add(key, v);
            }
        }

        return safeBody;
    }

    /**
     * Given the headers to the request/response, return a safe JSON object
     * that is ready to be logged.
     */
    public static JsonObject getSafeJsonFromHeaders(okhttp3.Headers headers) {
        JsonObject safeKeys = new JsonObject();

        // Distinct header names, compared case-insensitively.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // Repeated names, in any mix of case, collapse to the spelling seen first, and the loop
        // below visits them in case-insensitive sorted order.
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            names.add(headers.name(i));
        }

        for (String key: names) {
            if (SENSITIVE_HEADER_KEYS.contains(key)) {
                // Repeated values of a sensitive header are only warned about, not dropped; each
                // value is still shortened below.
                if (headers.values(key).size() > 1) {
                    CLog.w(TAG, String.format("Header %s includes more than one value", key));
                }

                for (String value : headers.values(key)) {
                    value = StringUtils.getShortenedString(value);
                    safeKeys.addProperty(key, value);
                }
            } else {
                for (String value : headers.values(key)) {
                    safeKeys.addProperty(key, value);
                }
            }
        }
        return safeKeys;
    }

    /**
     * Consolidate the gson.toJson simple function call.
     */
    private static String getStringFromJson(JsonObject json) {
        // An empty object is written directly as "{}".
        if (json.size() == 0) {
            return "{}";
        }

        return GsonHelper.getGson().toJson(json);
    }

    /**
     * Given the request and the body string, return a printable string with
     * that information.
     */
    public static String prettyPrint(Request request, String bodyString, Boolean addBody) {
        JsonObject outgoingJson = getJsonForRequest(request, bodyString, addBody);
        // The fixed prefix lets request and response lines be told apart in the log.
        String prettyString = "Request JSON: " + getStringFromJson(outgoingJson);
        return prettyString;
    }

    /**
     * Given the response and the body string, return a printable string with
     * that information.
     */
    public static String prettyPrint(Response response, String bodyString) {
        JsonObject outgoingJson = getJsonForResponse(response, bodyString);
        String prettyString = "Response JSON: " + getStringFromJson(outgoingJson);
        return prettyString;
    }
}
