/*
 * Response carrying one final balance; toString prints it and then appends the base class's HTTP
 * code and raw body.
 */
package com.talvario.ixviria.types.v2;

public class ClaimRewardResponse extends AppServerResponseV2 {

    public final float balance;

    public ClaimRewardResponse(float balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "ClaimRewardResponse{" +
                "balance=" + balance +
                "} " + super.toString();
    }
}
