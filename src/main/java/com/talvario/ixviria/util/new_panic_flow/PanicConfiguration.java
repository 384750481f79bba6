/*
 * Stores whether the panic button is enabled as a boolean in a private SharedPreferences file,
 * reached through the application object from DwApplication. Reads default to false when nothing
 * was saved. Writes use apply, so the in-memory value changes at once and the disk write happens
 * asynchronously.
 */
package com.talvario.ixviria.util.new_panic_flow;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.ixviria.app.DwApplication;

public class PanicConfiguration {
    private static final String PANIC_PREFERENCES_KEY = "panic_preferences";
    private static final String PANIC_ENABLED_KEY = "panic_button_enabled";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PANIC_PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public static boolean isPanicEnabled() {
        return getSharedPreferences(DwApplication.getApplication()).getBoolean(PANIC_ENABLED_KEY, false);
    }

    public static void setPanicEnabled(boolean panicEnabled) {
        getSharedPreferences(DwApplication.getApplication()).edit().putBoolean(PANIC_ENABLED_KEY, panicEnabled).apply();
    }

}
