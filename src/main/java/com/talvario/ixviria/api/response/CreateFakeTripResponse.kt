/*
 * Maps a response's snake_case keys, through Gson field names, onto nullable strings for the user,
 * account, device, drive and customer key, each null until assigned.
 */
package com.talvario.ixviria.api.response

import com.google.gson.annotations.SerializedName

class CreateFakeTripResponse {

    @SerializedName("user_id")
    var userID: String? = null

    @SerializedName("account_id")
    var accountID: String? = null

    @SerializedName("device_id")
    var deviceID: String? = null

    @SerializedName("drive_id")
    var driveID: String? = null

    @SerializedName("customer_key")
    var customerKey: String? = null

}
