package com.talvario.sdk;

/**
 * The app's handle on the SDK: user state and the managers for each area of the backend. It holds
 * the members that the app and SDK files in the build call.
 */
public interface Model {
    boolean isAuthenticated();
}
