package com.talvario.sdk.util;

import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerErrorCodeDeserializer;
import com.talvario.sdk.types.DateDeserializer;
import com.talvario.sdk.types.DateSerializer;
import com.talvario.sdk.types.TimeZoneDeserializer;
import com.talvario.sdk.types.TimeZoneSerializer;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.TimeZone;

/**
 * The SDK's Gson setup, the same as SimpleModel.getGson: Date and TimeZone adapters, server error
 * codes, and snake_case JSON names (tripStartDate is trip_start_date).
 */
public class GsonHelper {
    private static Gson gson;

    /**
     * One shared instance; Gson is thread safe.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            gson = getBuilder().create();
        }
        return gson;
    }

    /**
     * A new builder with the SDK setup, for callers that add to it (e.g. serializeNulls).
     */
    public static GsonBuilder getBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
        gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
        gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneDeserializer());
        gsonBuilder.registerTypeHierarchyAdapter(TimeZone.class, new TimeZoneSerializer());
        gsonBuilder.registerTypeAdapter(AppServerErrorCode.class, new AppServerErrorCodeDeserializer());
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        return gsonBuilder;
    }
}
