package com.talvario.sdk.internal.types;

/**
 * An impact the engine found in the phone's own sensors (ACTION_PHONE_ONLY_IMPACT JSON): its id
 * and the engine time it happened (s).
 */
public class PhoneImpactData extends ImpactData {
    public long guid;
    public long phoneTs;
    public float magnitude;

    public PhoneImpactData() {
        this.isTagImpact = false;
    }

    @Override
    public String toString() {
        return "PhoneImpactData guid=" + guid + " ts=" + phoneTs + " mag=" + magnitude + " ago=" + secondsAgo;
    }
}
