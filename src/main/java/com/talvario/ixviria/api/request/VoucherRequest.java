/*
 * Holds a reward number. The empty constructor leaves it at zero until the public field is set.
 */
package com.talvario.ixviria.api.request;

public class VoucherRequest {

    public int rewardNo;

    public VoucherRequest() {
    }

    public VoucherRequest(int rewardNo) {
        this.rewardNo = rewardNo;
    }

    public String toString() {
        return "VoucherRequest{" +
                "rewardNo=" + rewardNo +
                '}';
    }
}
