/*
 * Server response with a boxed balance and a level string, both possibly null; toString appends
 * the superclass's toString after the closing brace.
 */
package com.talvario.sdk.types;

public class GetRewardsBalanceResponse extends AppServerResponse {

    public final Float balance;
    public final String level;

    public GetRewardsBalanceResponse(Float balance, String level) {
        this.balance = balance;
        this.level = level;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GetRewardsBalanceResponse{");
        // A null balance prints as null here instead of throwing, since the Float is appended as
        // an object.
        sb.append("balance=").append(balance);
        sb.append(", level='").append(level).append('\'');
        sb.append("} ").append(super.toString());
        return sb.toString();
    }
}
