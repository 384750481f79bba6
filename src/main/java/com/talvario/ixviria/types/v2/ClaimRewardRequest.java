/*
 * Immutable claim request holding a reward name, a value and a balance, all three set once in the
 * constructor.
 */
package com.talvario.ixviria.types.v2;

public class ClaimRewardRequest {

    public ClaimRewardRequest(String rewardName, float value, float balance) {
        this.rewardName = rewardName;
        this.value = value;
        this.balance = balance;
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder("ClaimRewardRequest{");
        // Only the name is wrapped in single quotes; the two floats print through StringBuilder's
        // float formatting.
        sb.append("rewardName='").append(rewardName).append('\'');
        sb.append(", value=").append(value);
        sb.append(", balance=").append(balance);
        sb.append('}');
        return sb.toString();
    }

    public final String rewardName;
    public final float value;
    public final float balance;

}
