package com.talvario.sdk;

import android.content.Context;

/**
 * What SDK components get from their environment: the context and the shared services built on
 * it.
 */
public interface CoreEnv {
    Context getContext();
}
