package com.talvario.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.CLog;

/**
 * The SDK's shared preferences. get() holds settings and state that sign-out may clear;
 * getPersisted() holds what must outlive it. Tuning values are stored as strings (they arrive from
 * the server as text) and read through the getPreferenceAs* parsers.
 */
public class Sp {
    public static final String PREFS_NAME = "com.talvario.sdk.prefs";
    public static final String PERSISTED_PREFS_NAME = "com.talvario.sdk.persisted";
    private static Context appContext;

    public static synchronized SharedPreferences get(Context context) {
        appContext = context.getApplicationContext();
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Needs a prior get(Context), which records the application context.
     */
    public static synchronized SharedPreferences get() {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPersisted(Context context) {
        return context.getApplicationContext().getSharedPreferences(PERSISTED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanPreference(SharedPreferences prefs, String key, boolean defaultValue) {
        return Boolean.parseBoolean(prefs.getString(key, Boolean.toString(defaultValue)));
    }

    /**
     * Parses the stored text, or defaultText when nothing is stored; text that does not parse
     * gives defaultValue.
     */
    public static float getPreferenceAsFloat(SharedPreferences prefs, float defaultValue, String key, String defaultText) {
        try {
            return Float.parseFloat(prefs.getString(key, defaultText));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static long getPreferenceAsLong(SharedPreferences prefs, long defaultValue, String key, String defaultText) {
        try {
            return Long.parseLong(prefs.getString(key, defaultText));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * As getPreferenceAsLong, and a value below 1 also gives defaultValue.
     */
    public static int getPreferenceAsPositiveInteger(SharedPreferences prefs, int defaultValue, String key, String defaultText) {
        try {
            int value = Integer.parseInt(prefs.getString(key, defaultText));
            return value > 0 ? value : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static void deleteSharedPreference(SharedPreferences.Editor editor, String key, String tag) {
        CLog.i(tag, "deleting preference " + key);
        editor.remove(key).apply();
    }

    public static void putSharedPreference(String key, float value, String tag) {
        CLog.i(tag, "saving preference " + key + "=" + value);
        get().edit().putFloat(key, value).apply();
    }

    /**
     * Reads an object saved by save(); null when none is stored or it no longer parses.
     */
    public static <T> T load(String key, Class<T> type, String tag) {
        String json = get().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return GsonHelper.getGson().fromJson(json, type);
        } catch (RuntimeException e) {
            CLog.e(tag, "could not read preference " + key, e);
            return null;
        }
    }

    public static <T> void save(SharedPreferences.Editor editor, String key, T value, Class<T> type, String tag) {
        CLog.i(tag, "saving preference " + key);
        editor.putString(key, GsonHelper.getGson().toJson(value, type)).apply();
    }
}
