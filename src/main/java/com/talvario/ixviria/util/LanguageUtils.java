package com.talvario.ixviria.util;

import android.content.Context;

import java.util.Locale;

/**
 * The app's language ("en" or "ar"): the one chosen in the language picker, else the language of
 * the device.
 */
public class LanguageUtils {

    public static final String PREFERENCES_NAME = "com.talvario.ixviria.app.LANGUAGE";
    public static final String KEY_LANGUAGE = "language";

    public static String getCurrentLanguage(Context context) {
        String language = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, null);
        return language != null ? language : Locale.getDefault().getLanguage();
    }
}
