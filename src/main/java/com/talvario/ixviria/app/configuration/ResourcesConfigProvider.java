/*
 * Serves a fixed embedded configuration built from Android resources and stamped with sync time 0.
 * Keys are added through chained add calls, each reading a boolean, integer or string resource and
 * storing it under a given key or, by default, under the resource's full name from
 * getResourceName. Every fetch and cache call hands back the same instance, and nothing is
 * persisted.
 */
package com.talvario.ixviria.app.configuration;

import android.content.Context;

import com.talvario.sdk.CLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class ResourcesConfigProvider implements ConfigProvider {
    public static final String TAG = "ResourcesConfigProvider";
    public JSONClientConfiguration mConfiguration;
    public Context mContext;

    public ResourcesConfigProvider(Context context) {
        mContext = context;
        mConfiguration = new JSONClientConfiguration(ConfigType.EMBEDDED_COMPANY_CONFIG, 0);
        addDefaultKeys();
    }

    /**
     * The default key is the qualified resource name in package:type/entry form, which differs
     * from the short entry name.
     */
    public ResourcesConfigProvider addBoolean(int resId) {
        return addBoolean(resId, mContext.getResources().getResourceName(resId));
    }

    public ResourcesConfigProvider addBoolean(int resId, String key) {
        mConfiguration.putBoolean(key, mContext.getResources().getBoolean(resId));
        return this;
    }

    public ResourcesConfigProvider addInteger(int resId) {
        return addInteger(resId, mContext.getResources().getResourceName(resId));
    }

    public ResourcesConfigProvider addInteger(int resId, String key) {
        mConfiguration.putInt(key, mContext.getResources().getInteger(resId));
        return this;
    }

    public ResourcesConfigProvider addString(int resId) {
        return addString(resId, mContext.getResources().getResourceName(resId));
    }

    public ResourcesConfigProvider addString(int resId, String key) {
        mConfiguration.putString(key, mContext.getString(resId));
        return this;
    }

    /**
     * Called from the constructor after the empty configuration exists, so an override runs before
     * any subclass field initializers.
     */
    public void addDefaultKeys() {

    }

    @Override
    public ClientConfiguration fetchConfiguration() {
        return mConfiguration;
    }

    @Override
    public boolean fetchIsSafeForMainthread() {
        return true;
    }
    @Override
    public Disposable fetchConfiguration(Consumer<ClientConfiguration> onSuccess, Consumer<Throwable> onError) {
        // onSuccess runs synchronously on the caller's thread. An exception it throws goes to
        // onError if one was given, and a failure inside onError is only logged. The returned
        // Disposable is null.
        try {
            onSuccess.accept(mConfiguration);
        } catch (Exception ex) {
            if (onError != null) {
                try {
                    onError.accept(ex);
                } catch (Throwable ex1) {
                    CLog.e(TAG, ex1.getMessage(), ex1);
                }
            }
        }
        return null;
    }

    @Override
    public ClientConfiguration getCachedConfiguration() {
        return mConfiguration;
    }

    @Override
    public boolean saveConfiguration(ClientConfiguration config) {
        // Returns false without storing anything.
        return false;
    }
}
