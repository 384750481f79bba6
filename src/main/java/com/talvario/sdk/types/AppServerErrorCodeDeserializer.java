/*
 * Gson adapter that turns the server's error_code into an AppServerErrorCode. A JSON number is
 * looked up by key, text is looked up by constant name, and both paths share one fallback.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads "error_code" given as a number (the key) or as the constant's name; anything unknown is
 * INTERNAL_ERROR.
 */
public class AppServerErrorCodeDeserializer implements JsonDeserializer<AppServerErrorCode> {
    @Override
    public AppServerErrorCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // A missing or JSON null code stays null rather than becoming INTERNAL_ERROR.
        if (json == null || json.isJsonNull()) {
            return null;
        }
        AppServerErrorCode code = null;
        if (json.getAsJsonPrimitive().isNumber()) {
            code = AppServerErrorCode.fromKey(json.getAsInt());
        } else {
            try {
                // Upper-casing with Locale.US lets "pin_expired" match PIN_EXPIRED whatever the
                // device locale is.
                code = AppServerErrorCode.valueOf(json.getAsString().toUpperCase(java.util.Locale.US));
            } catch (IllegalArgumentException e) {
                code = null;
            }
        }
        // An unknown number such as 2, or an unknown name, ends here as INTERNAL_ERROR.
        return code == null ? AppServerErrorCode.INTERNAL_ERROR : code;
    }
}
