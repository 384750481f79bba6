package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ServiceConfiguration;

/**
 * Holds the app's ServiceConfiguration and the Configuration the SDK builds on it. The app hands
 * its ServiceConfiguration over once, in Application.onCreate, before any SDK use.
 */
public class AppConfiguration {
    private static ServiceConfiguration serviceConfiguration;
    private static Configuration configuration;

    // Tag connection switches (SDK tags): defaults of the Sp settings TagConnectionManager reads.
    public static final boolean PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT = true;
    public static final boolean PREF_TAG_SEND_KEEPALIVE_DEFAULT = true;

    public static synchronized void setServiceConfiguration(ServiceConfiguration config) {
        serviceConfiguration = config;
        configuration = null;
    }

    public static synchronized Configuration getConfiguration(Context context) {
        if (configuration == null) {
            if (serviceConfiguration == null) {
                throw new IllegalStateException("AppConfiguration.setServiceConfiguration must run before the SDK is used");
            }
            configuration = new Configuration(context, serviceConfiguration);
        }
        return configuration;
    }
}
