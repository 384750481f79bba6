/*
 * Gson adapter that writes every Date in one fixed UTC text form, which DateDeserializer's first
 * format reads back.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes a Date as ISO 8601 in UTC with milliseconds, e.g. "2020-01-31T12:00:00.000Z".
 */
public class DateSerializer implements JsonSerializer<Date> {
    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        // A new formatter is made for each call because SimpleDateFormat is not thread-safe. The
        // 'Z' is literal text and is correct only because the zone is set to UTC next.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JsonPrimitive(df.format(src));
    }
}
