package com.talvario.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The user's account: registration, sign-in and the profile kept with the server. The profile
 * pulled from the server is cached as JSON under PREF_PROFILE.
 */
public class AccountManager extends AbstractManager {
    private static final String TAG = "AccountManager";
    public static final String PREF_PROFILE = "com.talvario.ixviria.PROFILE_JSON";

    public AccountManager(Model model) {
        super(model);
    }

    /**
     * The email of the cached profile, or null when no profile is cached or it has none.
     */
    public String getUserEmail() {
        JsonObject profile = loadFromJson(TAG, PREF_PROFILE, JsonObject.class);
        if (profile == null) {
            return null;
        }
        JsonElement email = profile.get("email");
        return email == null || email.isJsonNull() ? null : email.getAsString();
    }
}
