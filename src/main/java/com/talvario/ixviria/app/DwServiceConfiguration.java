package com.talvario.ixviria.app;

import android.content.ComponentName;
import android.content.Context;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.ServiceConfiguration;

/**
 * The app's settings for the SDK: the server it talks to (the sdk_endpoint string), its API key
 * and the components that record trips and receive trip-detection events. DwApplication hands it
 * to the SDK with AppConfiguration.setServiceConfiguration in onCreate.
 */
public class DwServiceConfiguration extends ServiceConfiguration {
    private final Context context;

    public DwServiceConfiguration(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * No API key is configured for this app.
     */
    @Override
    public String getCmtApiKey() {
        return "";
    }

    @Override
    public String getEndpoint() {
        return context.getString(R.string.sdk_endpoint);
    }

    @Override
    public ComponentName getTripRecordingService() {
        return new ComponentName(context, "com.talvario.ixviria.app.DwService");
    }

    @Override
    public ComponentName getAnomalyReceiver() {
        return new ComponentName(context, "com.talvario.sdk.BgTripReceiver");
    }
}
