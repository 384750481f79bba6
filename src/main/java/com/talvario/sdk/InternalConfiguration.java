package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.Sp;

/**
 * SDK settings the server or a developer can change at run time, kept in Sp as text (see
 * Sp.getBooleanPreference).
 */
public class InternalConfiguration {
    public static final String PREF_FULL_HTTP_HEADER_LOGGING = "full_http_header_logging";
    public static final String PREF_FULL_HTTP_BODY_LOGGING = "full_http_body_logging";
    private static InternalConfiguration instance;

    private final SharedPreferences prefs;

    private InternalConfiguration(Context context) {
        prefs = Sp.get(context);
    }

    public static synchronized InternalConfiguration get(Context context) {
        if (instance == null) {
            instance = new InternalConfiguration(context);
        }
        return instance;
    }

    /**
     * Logs every request and response with its (sensitive values shortened) headers; also on
     * while ServiceConfiguration.LOG_RAW_HTTP is set.
     */
    public boolean isFullHttpHeaderLoggingEnabled() {
        return ServiceConfiguration.LOG_RAW_HTTP || Sp.getBooleanPreference(prefs, PREF_FULL_HTTP_HEADER_LOGGING, false);
    }

    public boolean isFullHttpBodyLoggingEnabled() {
        return ServiceConfiguration.LOG_RAW_HTTP || Sp.getBooleanPreference(prefs, PREF_FULL_HTTP_BODY_LOGGING, false);
    }
}
