package com.talvario.ixviria.api.response;

import androidx.room.ColumnInfo;

/**
 * The voucher a reward was turned into; stored inside the rewards row (its imageUrl as
 * voucher_imageUrl).
 */
public class VoucherDetails {

    public Integer voucherNo;
    public Integer voucherCd;
    public String description;
    public String valueDescription;
    public String serialNo;
    public String redemptionUrl;
    @ColumnInfo(name = "voucher_imageUrl")
    public String imageUrl;
    public Integer voucherGroupCd;
    public String groupDescription;
    public String dateClaimed;
    public String dateRedeemed;
}
