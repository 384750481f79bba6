package com.talvario.ixviria.api.response;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One reward of the active-rewards list (RewardsResponse.Result.current), kept in the rewards
 * table with its voucher flattened into the same row.
 */
@Entity(tableName = "rewards")
public class Current {

    public Integer goalCd;
    public String goalDescription;
    @PrimaryKey
    @NonNull
    public Integer rewardNo;
    public Integer imageCd;
    public String rewardDescription;
    public String rewardDate;
    public String expiryDate;
    public Integer statusCd;
    public String statusDescription;
    public String imageUrl;
    @Embedded
    public VoucherDetails voucherDetails;
}
