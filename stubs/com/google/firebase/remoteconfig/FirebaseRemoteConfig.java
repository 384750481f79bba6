// Stand-in for Firebase Remote Config (firebase-config, not served): keeps defaults and fetched
// values. fetch() GETs a flat JSON object from <remote_config_url>/mobile/v3/get_remote_config on
// a background thread; fetched values take effect on activate().
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static final String URL_PROPERTY = "remote_config_url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8089";
    private static final String CONFIG_PATH = "/mobile/v3/get_remote_config";
    private static final Executor NETWORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "FirebaseRemoteConfig");
        thread.setDaemon(true);
        return thread;
    });

    private static FirebaseRemoteConfig instance;
    private static Object instanceApplication;

    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = new HashMap<>();
    private Map<String, String> active = new HashMap<>();
    /** Values fetched and not activated yet, or null. */
    private Map<String, String> fetched;
    private long lastFetchMillis;

    FirebaseRemoteConfig() {
    }

    /** One instance per application, so a new Robolectric application starts empty. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Object application = currentApplication();
        if (instance == null || instanceApplication != application) {
            instance = new FirebaseRemoteConfig();
            instanceApplication = application;
        }
        return instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Replaces the defaults; values are kept as strings (byte arrays decoded). */
    public synchronized void setDefaults(Map<String, Object> defaults) {
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                strings.put(entry.getKey(),
                        value instanceof byte[] ? new String((byte[]) value) : value.toString());
            }
        }
        this.defaults = strings;
    }

    /**
     * Fetches unless the last fetch is younger than the interval. The task fails with the network
     * or parse exception, and the earlier values stay.
     */
    public Task<Void> fetch(final long minimumFetchIntervalInSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        NETWORK.execute(() -> {
            synchronized (this) {
                long age = System.currentTimeMillis() - lastFetchMillis;
                if (lastFetchMillis > 0 && age < minimumFetchIntervalInSeconds * 1000L) {
                    source.setResult(null);
                    return;
                }
            }
            try {
                Map<String, String> values = download();
                synchronized (this) {
                    fetched = values;
                    lastFetchMillis = System.currentTimeMillis();
                }
                source.setResult(null);
            } catch (IOException | JSONException e) {
                Log.w(TAG, "fetch failed", e);
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** Makes the last fetched values active; the result is false when there were none. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    /** fetch() with the settings' minimum interval, then activate(). */
    public Task<Boolean> fetchAndActivate() {
        long interval;
        synchronized (this) {
            interval = settings.minimumFetchIntervalInSeconds;
        }
        return fetch(interval).onSuccessTask(NETWORK, ignored -> activate());
    }

    /** "true", "1", "yes", "y", "on" and "t" are true, their opposites false; else the default. */
    public synchronized boolean getBoolean(String key) {
        Boolean value = parseBoolean(active.get(key));
        if (value == null) {
            value = parseBoolean(defaults.get(key));
        }
        return value != null && value;
    }

    public synchronized long getLong(String key) {
        Long value = parseLong(active.get(key));
        if (value == null) {
            value = parseLong(defaults.get(key));
        }
        return value != null ? value : 0L;
    }

    private static Boolean parseBoolean(String text) {
        if (text == null) {
            return null;
        }
        switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "1": case "true": case "t": case "yes": case "y": case "on":
                return Boolean.TRUE;
            case "0": case "false": case "f": case "no": case "n": case "off":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static Long parseLong(String text) {
        try {
            return text == null ? null : Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> download() throws IOException, JSONException {
        URL url = new URL(baseUrl() + CONFIG_PATH);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // These timeouts are fixed at 15 seconds, while Firebase's client takes its fetch timeout
        // from the settings, 60 seconds unless set.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(body.toString("UTF-8"));
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!json.isNull(key)) {
                    values.put(key, json.getString(key));
                }
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }

    /** The Android system property, then the JVM one, then the local server stand-in. */
    private static String baseUrl() {
        String url = null;
        try {
            url = (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, URL_PROPERTY);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // not on Android: the JVM property below
        }
        if (url == null || url.isEmpty()) {
            url = System.getProperty(URL_PROPERTY);
        }
        if (url == null || url.isEmpty()) {
            url = DEFAULT_BASE_URL;
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static Object currentApplication() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
