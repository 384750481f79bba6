package com.talvario.sdk;

import android.content.Intent;

/**
 * Starts the trip recording service with an intent saying why (a detected start, a tag, a
 * backstop wake-up).
 */
public interface ServiceLauncher {
    void launch(Intent intent);
}
