/*
 * Holds two public ints that are assigned after construction. The empty constructor leaves both at
 * zero.
 */
package com.talvario.ixviria.api.request;

public class IssueRequest {
    public int rewardNo;
    public int voucherCd;

    public IssueRequest() {

    }

    public String toString() {
        return "IssueRequest{" +
                "rewardNo=" + rewardNo +
                ", voucherCd=" + voucherCd +
                '}';
    }
}
