package com.talvario.sdk.types;

/**
 * Spends value points of the rewards balance on the named reward.
 */
public class ClaimRewardRequest {
    public final String rewardName;
    public final float value;

    public ClaimRewardRequest(String rewardName, float value) {
        this.rewardName = rewardName;
        this.value = value;
    }
}
