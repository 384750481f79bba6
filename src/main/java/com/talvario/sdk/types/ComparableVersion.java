package com.talvario.sdk.types;

/**
 * A newer app version announced on the bus. Shown to the user as its version string.
 */
public class ComparableVersion {
    private final String mVersion;

    public ComparableVersion(String version) {
        mVersion = version;
    }

    @Override
    public String toString() {
        return mVersion;
    }
}
