/*
 * Response carrying one final balance; toString labels it without the V2 suffix and then appends
 * the base HTTP code and body.
 */
package com.talvario.ixviria.types.v2;

public class GetRewardsBalanceV2Response extends AppServerResponseV2 {

    public final float balance;

    public GetRewardsBalanceV2Response(float balance) {
        this.balance = balance;
    }

    @Override
    public String toString() {
        return "GetRewardsBalanceResponse{" +
                "balance=" + balance +
                "} " + super.toString();
    }
}
