package com.talvario.sdk;

import android.content.Context;
import android.net.Uri;

import com.talvario.sdk.types.Configuration;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Certificate pinning through TrustKit (com.datatheorem.android.trustkit), set up from the app's
 * network security configuration. Reached by reflection, because TrustKitManager only creates
 * this when the TrustKit class is present.
 */
public class TrustKitSocketFactory {
    private static final String TAG = "TrustKitSocketFactory";
    private static final String TRUSTKIT = "com.datatheorem.android.trustkit.TrustKit";

    public TrustKitSocketFactory(Context context) {
        try {
            Class.forName(TRUSTKIT).getMethod("initializeWithNetworkSecurityConfiguration", Context.class)
                    .invoke(null, context.getApplicationContext());
        } catch (Exception e) {
            // Already initialized, or no configuration: pinning then follows TrustKit's own state.
            CLog.w(TAG, "TrustKit init: " + e);
        }
    }

    public void addSslSocketFactory(OkHttpClient.Builder builder, Configuration configuration) {
        String host = Uri.parse(configuration.getEndpoint()).getHost();
        try {
            Class<?> trustKit = Class.forName(TRUSTKIT);
            Object instance = trustKit.getMethod("getInstance").invoke(null);
            SSLSocketFactory factory = (SSLSocketFactory) trustKit.getMethod("getSSLSocketFactory", String.class).invoke(instance, host);
            X509TrustManager trustManager = (X509TrustManager) trustKit.getMethod("getTrustManager", String.class).invoke(instance, host);
            builder.sslSocketFactory(factory, trustManager);
        } catch (Exception e) {
            CLog.e(TAG, "addSslSocketFactory for " + host, e);
        }
    }
}
