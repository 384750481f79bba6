package com.talvario.sdk.types;

public class ClaimRewardResponse extends AppServerResponse {
    /**
     * The rewards balance after the claim.
     */
    public Float balance;
}
