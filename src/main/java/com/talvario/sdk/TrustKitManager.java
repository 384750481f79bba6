/*
 * Lazily builds one shared manager that decides once whether a TrustKit socket factory is added to
 * OkHttp builders. The first three-argument get fixes the configuration and disable flag; later
 * calls return that instance and ignore their arguments. The no-argument get throws until that
 * first call has happened. When disabled, or when the TrustKit class is absent,
 * addSslSocketFactory leaves the builder unchanged.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.types.Configuration;

import okhttp3.OkHttpClient;

public class TrustKitManager {
    private static final String TAG = "TrustKitManager";

    private final Configuration configuration;
    private static TrustKitManager instance;
    private final TrustKitSocketFactory trustKitSocketFactory;

    private TrustKitManager(Context context, Configuration configuration, boolean disableTrustKit) {
        this.configuration = configuration;
        boolean foundTrustKit = false;
        if (disableTrustKit) {
            CLog.i(TAG, "TrustKit disabled for testing");
            trustKitSocketFactory = null;
        } else {
            try {
                // Class.forName fails with ClassNotFoundException when TrustKit is not on the
                // classpath, leaving the factory null.
                Class.forName("com.datatheorem.android.trustkit.TrustKit");
                foundTrustKit = true;
            } catch (ClassNotFoundException e) {
                CLog.i(TAG, "Not using TrustKit");
            }
            trustKitSocketFactory = foundTrustKit ? new TrustKitSocketFactory(context) : null;
            if (trustKitSocketFactory != null) {
                CLog.i(TAG, "Using TrustKit");
            }
        }
    }

    public static synchronized TrustKitManager get(Context context, Configuration configuration, boolean disableTrustKit) {
        if (instance == null) {
            instance = new TrustKitManager(context, configuration, disableTrustKit);
        }
        return instance;
    }

    public static synchronized TrustKitManager get() {
        if (instance == null) {
            throw new IllegalArgumentException(TAG + ": must use get(Context) at least once before using this method");
        }
        return instance;
    }

    /**
     * Passes the configuration fixed at construction, not any configuration given to a later get
     * call.
     */
    public void addSslSocketFactory(OkHttpClient.Builder builder) {
        if (trustKitSocketFactory != null) {
            trustKitSocketFactory.addSslSocketFactory(builder, configuration);
        }
    }
}
