package com.talvario.ixviria.app.configuration;

import android.content.Context;

import com.talvario.sdk.PassThruRequester;

import java.io.IOException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Fetches a configuration of one type from the server through the SDK pass-through and keeps the
 * last one fetched in its own preferences. The server answers a flat JSON object of values.
 */
public class NetworkConfigProvider extends SharedPreferencesConfigProvider {
    public final Context mContext;
    public final ConfigType mType;
    public final String mPath;

    public NetworkConfigProvider(Context context, ConfigType type, String path) {
        super(context.getSharedPreferences(PREF_KEY_CONFIG + "-" + type.name(), Context.MODE_PRIVATE));
        mContext = context.getApplicationContext();
        mType = type;
        mPath = path;
    }

    /**
     * Blocks on the network. A failure throws ClientConfigException and leaves the cache as it is.
     */
    @Override
    public ClientConfiguration fetchConfiguration() {
        PassThruRequester.SynchronousResponse response;
        try {
            response = PassThruRequester.get(mContext).synchronousRequest(PassThruRequester.REQUEST_METHOD.GET, mPath, null, null, null);
        } catch (Exception e) {
            throw new ClientConfigException(e);
        }
        if (response == null || response.httpCode < 200 || response.httpCode >= 300) {
            throw new ClientConfigException(new IOException("HTTP " + (response == null ? 0 : response.httpCode)),
                    "Failed to fetch " + mType + " from " + mPath);
        }
        ClientConfiguration configuration = new JSONClientConfiguration(response.response, mType, System.currentTimeMillis());
        saveConfiguration(configuration);
        return configuration;
    }

    @Override
    public boolean fetchIsSafeForMainthread() {
        return false;
    }

    /**
     * Fetches on an io thread and calls back on the main thread.
     */
    @Override
    public Disposable fetchConfiguration(Consumer<ClientConfiguration> onSuccess, Consumer<Throwable> onError) {
        return Single.fromCallable(this::fetchConfiguration)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess, onError);
    }
}
