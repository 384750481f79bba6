/*
 * Works with TimeZoneDeserializer so that a TimeZone goes to JSON and back as its id string.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.TimeZone;

/**
 * Writes a TimeZone as its id, e.g. "Africa/Johannesburg".
 */
public class TimeZoneSerializer implements JsonSerializer<TimeZone> {
    @Override
    public JsonElement serialize(TimeZone src, Type typeOfSrc, JsonSerializationContext context) {
        // A zone read from an unknown id came back as GMT, so the unknown id is not written again.
        return new JsonPrimitive(src.getID());
    }
}
