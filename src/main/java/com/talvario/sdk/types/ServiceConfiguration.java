/*
 * Base for the SDK's service settings. Subclasses must supply the API key and the trip-recording
 * and anomaly components. Endpoint, release mode and valid countries come with overridable
 * defaults.
 */
package com.talvario.sdk.types;

import android.content.ComponentName;

import java.util.Set;

public abstract class ServiceConfiguration {

    /**
     * Static and mutable, so one value is shared by every configuration in the process.
     */
    public static boolean LOG_RAW_HTTP = false;

    public abstract String getCmtApiKey();

    public String getEndpoint() {
        return "https://mobile.talvario.com";
    }

    /**
     * Defaults to release mode; subclasses override it to report otherwise.
     */
    public boolean isReleaseMode() {
        return true;
    }

    public abstract ComponentName getTripRecordingService();
    public abstract ComponentName getAnomalyReceiver();

    /**
     * The set of valid country codes; null by default.
     */
    public Set<String> getValidCountries() {
        return null;
    }

    @Override
    public String toString() {
        // Prints the endpoint, release flag and countries, but not the API key.
        return "ServiceConfiguration " +
                " endpoint=" + getEndpoint() +
                " isRelease=" + isReleaseMode() +
                " countries=" + getValidCountries();
    }
}
