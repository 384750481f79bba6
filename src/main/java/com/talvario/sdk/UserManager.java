package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.sdk.security.SecretsProvider;
import com.talvario.sdk.util.Sp;

import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The signed-in user as the SDK keeps it in Sp: the short user id ("short_user_id", 0 when nobody
 * is signed in) and the session, read through the secrets provider.
 */
public class UserManager {
    private static UserManager instance;

    private final Context context;
    private final SdkSecretsProvider secretsProvider;

    private UserManager(Context context) {
        this.context = context.getApplicationContext();
        this.secretsProvider = new SdkSecretsProvider(this.context);
    }

    public static synchronized UserManager get(Context context) {
        if (instance == null) {
            instance = new UserManager(context);
        }
        return instance;
    }

    public long getUserID() {
        return Sp.get(context).getLong("short_user_id", 0);
    }

    /**
     * True when a user id and a session are stored.
     */
    public boolean isAuthenticated() {
        return getUserID() != 0 && secretsProvider.getSessionId() != null;
    }

    public SecretsProvider getSecretsProvider() {
        return secretsProvider;
    }

    // For the recording side (SDK background): the user-id stream and the detection switch.

    private final BehaviorSubject<Long> userIds = BehaviorSubject.create();
    private SharedPreferences.OnSharedPreferenceChangeListener userIdListener;

    /**
     * The observer gets the current user id (0 when signed out) and every later change.
     */
    public synchronized void subscribe(Observer<Long> observer) {
        if (userIdListener == null) {
            userIds.onNext(getUserID());
            userIdListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if ("short_user_id".equals(key)) {
                        userIds.onNext(getUserID());
                    }
                }
            };
            Sp.get(context).registerOnSharedPreferenceChangeListener(userIdListener);
        }
        userIds.subscribe(observer);
    }

    /**
     * The user's switch for automatic trip detection (on unless turned off).
     */
    public boolean isDriveDetectionActive() {
        return Sp.get(context).getBoolean("drive_detection_active", true);
    }
}
