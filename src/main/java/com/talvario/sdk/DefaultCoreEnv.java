package com.talvario.sdk;

import android.content.Context;

/**
 * The CoreEnv of the running app, built on its application context.
 */
public class DefaultCoreEnv implements CoreEnv {
    private final Context context;

    public DefaultCoreEnv(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Context getContext() {
        return context;
    }
}
