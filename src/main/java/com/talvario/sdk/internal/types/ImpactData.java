package com.talvario.sdk.internal.types;

/**
 * What every impact report carries: whether it came from a tag or the phone, the impact's count
 * (its id on the source) and how many seconds ago it happened.
 */
public abstract class ImpactData {
    public boolean isTagImpact;
    public int count;
    public int secondsAgo;
}
