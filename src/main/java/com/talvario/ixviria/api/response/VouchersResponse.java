/*
 * Gson-mapped voucher list in which each Result carries the voucher and group codes, description
 * texts, image code and URL, redemption URL, and claim and redemption dates; the result list is
 * null until Gson fills it.
 */
package com.talvario.ixviria.api.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VouchersResponse {

    @SerializedName("result")
    public List<Result> result = null;

    public class Result {
        @SerializedName("dateClaimed")
        public String dateClaimed;
        @SerializedName("dateRedeemed")
        public String dateRedeemed;
        @SerializedName("description")
        public String description;
        @SerializedName("groupDescription")
        public String groupDescription;
        @SerializedName("imageCd")
        public Integer imageCd;
        @SerializedName("imageUrl")
        public String imageUrl;
        public boolean isChecked;
        @SerializedName("redemptionUrl")
        public String redemptionUrl;
        @SerializedName("valueDescription")
        public String valueDescription;
        @SerializedName("voucherCd")
        public Integer voucherCd;
        @SerializedName("voucherGroupCd")
        public Integer voucherGroupCd;

    }
}
