package com.talvario.sdk.types;

/**
 * A tag hardware or firmware version as the tag status reports it and the backend names the
 * desired firmware: the firmware's app id, major, minor and beta (0 for a release).
 */
public class Version {
    public short major;
    public short minor;
    public short appId;
    public short beta;

    public Version() {
    }

    public Version(short major, short minor, short appId, short beta) {
        this.major = major;
        this.minor = minor;
        this.appId = appId;
        this.beta = beta;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + appId + "." + beta;
    }
}
