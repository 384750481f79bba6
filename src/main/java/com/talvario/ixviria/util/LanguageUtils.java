package com.talvario.ixviria.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.AppPrefs;
import com.talvario.sdk.CLog;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app language. The user's choice (one of R.array.languages_keys_list) is kept in AppPrefs;
 * without a choice the device language is used when the app offers it, else the first key.
 * setLanguage applies the language to the resources of the given context and of the application,
 * so strings read afterwards come in that language.
 */
public class LanguageUtils {
    public static final String TAG = "LanguageUtils";
    public static final String PREF_APP_LANGUAGE = "app_language";

    public static String getCurrentLanguage(Context context) {
        String stored = AppPrefs.get(context).getString(PREF_APP_LANGUAGE, null);
        if (stored != null) {
            return stored;
        }
        List<String> keys = Arrays.asList(context.getResources().getStringArray(R.array.languages_keys_list));
        String device = Locale.getDefault().getLanguage();
        if (keys.contains(device)) {
            return device;
        }
        return keys.get(0);
    }

    /**
     * @param language a language key, or null to apply the current one again
     */
    public static void setLanguage(Context context, String language) {
        if (language == null) {
            language = getCurrentLanguage(context);
        } else {
            AppPrefs.get(context).edit().putString(PREF_APP_LANGUAGE, language).apply();
        }
        CLog.v(TAG, "setLanguage " + language);
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        applyLocale(context.getResources(), locale);
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext != context) {
            applyLocale(appContext.getResources(), locale);
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyLocale(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
