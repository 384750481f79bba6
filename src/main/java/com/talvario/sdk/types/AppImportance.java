/*
 * Turns the int process importance that ActivityManager.RunningAppProcessInfo reports into a named
 * constant, so callers can compare, switch on or log it by name. The only way in is the static of
 * method.
 */
package com.talvario.sdk.types;

import android.app.ActivityManager;

/**
 * The process importance ActivityManager reports, by name.
 */
public enum AppImportance {
    FOREGROUND,
    FOREGROUND_SERVICE,
    TOP_SLEEPING,
    VISIBLE,
    PERCEPTIBLE,
    CANT_SAVE_STATE,
    SERVICE,
    CACHED,
    GONE,
    UNKNOWN;

    /**
     * Each case compares against the platform constant itself rather than a raw number. For
     * example, IMPORTANCE_FOREGROUND yields FOREGROUND and IMPORTANCE_CACHED yields CACHED.
     */
    public static AppImportance of(int importance) {
        switch (importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return FOREGROUND;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                return FOREGROUND_SERVICE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
                return TOP_SLEEPING;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                return VISIBLE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                return PERCEPTIBLE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE:
                return CANT_SAVE_STATE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return SERVICE;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
                return CACHED;
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
                return GONE;
            // Any number not matched above returns UNKNOWN instead of throwing, so of never
            // returns null.
            default:
                return UNKNOWN;
        }
    }
}
