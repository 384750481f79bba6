package com.talvario.sdk;

import android.content.Context;

/**
 * The Model the application creates: the signed-in user from UserManager, and the SDK's managers
 * as the app comes to call them.
 */
public class DefaultModel implements Model {
    public final Context context;
    public final UserManager userManager;

    public DefaultModel(Context context) {
        this.context = context.getApplicationContext();
        this.userManager = UserManager.get(context);
    }

    @Override
    public boolean isAuthenticated() {
        return userManager.isAuthenticated();
    }
}
