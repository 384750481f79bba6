package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.security.SecretsProvider;
import com.talvario.sdk.util.Sp;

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
}
