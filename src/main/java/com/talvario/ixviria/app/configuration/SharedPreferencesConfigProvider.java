/*
 * Persists one configuration as a JSON string under the preference key ClientConfig and parses it
 * again on every read, so each call returns a new instance, or null when nothing has been saved.
 * Saving converts any ClientConfiguration with JSONClientConfiguration.fromConfig and writes with
 * apply, which updates the in-memory preferences at once and the disk asynchronously.
 */
package com.talvario.ixviria.app.configuration;

import android.content.SharedPreferences;

import com.talvario.sdk.CLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class SharedPreferencesConfigProvider implements ConfigProvider {
    public static final String TAG = "SharedPreferencesConfigProvider";
    public static final String PREF_KEY_CONFIG = "ClientConfig";
    public SharedPreferences mPrefs;

    public SharedPreferencesConfigProvider(SharedPreferences prefs) {
        mPrefs = prefs;
    }


    @Override
    public ClientConfiguration fetchConfiguration() {
        return getCachedConfiguration();
    }

    @Override
    public boolean fetchIsSafeForMainthread() {
        return true;
    }

    @Override
    public ClientConfiguration getCachedConfiguration() {
        ClientConfiguration result = null;
        String configText = mPrefs.getString(PREF_KEY_CONFIG, null);
        if (configText != null) {
            result = new JSONClientConfiguration(configText);
        }
        return result;
    }

    @Override
    public boolean saveConfiguration(ClientConfiguration config) {
        JSONClientConfiguration jsonConfig = JSONClientConfiguration.fromConfig(config);
        mPrefs.edit().putString(PREF_KEY_CONFIG, jsonConfig.toJSONString()).apply();
        return true;
    }

    @Override
    public Disposable fetchConfiguration(Consumer<ClientConfiguration> onSuccess, Consumer<Throwable> onError) {
        try {
            // Parsing happens inside the try, so a corrupt stored string reaches onError, while an
            // empty store passes null to onSuccess. The returned Disposable is null.
            onSuccess.accept(getCachedConfiguration());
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

}
