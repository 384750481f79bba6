/*
 * Base class for managers bound to a Model. It keeps the application context and tracks whether
 * the instance is registered on the shared event bus. Its guards throw unless they are called on
 * the main thread with the bus registered. It also stores and reads JSON values in
 * SharedPreferences using the model's Gson, and it delivers Callback results on the main thread.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BusNotRegisteredException;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.NotMainThreadException;
import com.talvario.sdk.util.Sp;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

public abstract class AbstractManager {
    private static final String TAG = "AbstractManager";

    public final Context context;
    public final Model model;
    public boolean busRegistered = false;

    public AbstractManager(Model model) {
        this.model = model;
        // The application context is kept, so the manager holds no shorter-lived context taken
        // from the model.
        context = model.getContext().getApplicationContext();
    }

    public void checkBusRegistered() {
        if (!busRegistered) {
            CLog.w(TAG, "checkBusRegistered");
            throw new BusNotRegisteredException();
        }
    }

    public void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CLog.w(TAG, "checkMainThread");
            throw new NotMainThreadException();
        }
    }

    public void checkPreconditions() {
        // The thread is checked first, so a call from another thread gets NotMainThreadException
        // even when the bus is also unregistered.
        checkMainThread();
        checkBusRegistered();
    }

    public void registerBus() {
        if (!busRegistered) {
            CLog.v(TAG, "registering bus");
            BusProvider.getInstance().register(this);
            busRegistered = true;
        }
    }

    public void unregisterBus() {
        if (busRegistered) {
            CLog.v(TAG, "unregistering bus");
            BusProvider.getInstance().unregister(this);
            busRegistered = false;
        }
    }

    public Model getModel() {
        return model;
    }

    public <T> T loadFromJson(String logTag, String k, Type type) {
        return loadFromJson(logTag, Sp.get(), k, type);
    }

    public void saveToJson(String logTag, String k, Object v, Type type) {
        SharedPreferences sp = Sp.get();
        SharedPreferences.Editor editor = sp.edit();
        saveToJson(logTag, editor, k, v, type);
        // apply() writes to disk asynchronously, but later reads of the same preferences see the
        // value at once.
        editor.apply();
        CLog.v(logTag, "put k=" + k);
    }

    public <T> T loadFromJson(String logTag, SharedPreferences sp, String k, Type type) {
        String json = sp.getString(k, null);
        if (json == null) {
            CLog.v(logTag, "loadFromJson: no value");
            return null;
        }
        Gson gson = model.getGson();
        try {
            T t = gson.fromJson(json, type);
            CLog.v(logTag, "loadFromJson " + k);
            return t;
        } catch (JsonSyntaxException e) {
            CLog.e(logTag, "Could not parse " + k);
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(k);
            editor.apply();
            CLog.v(logTag, "loadFromJson: json error");
            return null;
        }
    }

    /**
     * Does not commit; the caller applies or commits the editor, so several values can be written
     * in one batch.
     */
    public void saveToJson(String logTag, SharedPreferences.Editor editor,
                           String k, Object v, Type type) {
        Gson gson = model.getGson();
        editor.putString(k, gson.toJson(v, type));
        CLog.v(logTag, "put k=" + k);
    }

    public <T> void postCallback(final Callback<T> callback, final T value) {
        if (callback == null) {
            return;
        }
        // A null callback is ignored. On the main thread the callback runs before this method
        // returns; from any other thread it is posted to the model's main handler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            callback.post(value);
        } else {
            getModel().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    callback.post(value);
                }
            });
        }
    }
}
