/*
 * Sends a customer key and device id. The serialized names repeat the field names, so Gson output
 * matches the unannotated form and stays the same if the fields are renamed.
 */
package com.talvario.ixviria.api.request;

import com.google.gson.annotations.SerializedName;

public class ConfirmUserRequest {

    @SerializedName(value="customerKey")
    public String customerKey;

    @SerializedName(value="deviceId")
    public String deviceId;

    public ConfirmUserRequest(String customerKey, String deviceId) {
        this.customerKey = customerKey;
        this.deviceId = deviceId;
    }

    public String toString() {
        return "ConfirmUserRequest{" +
                "customerKey='" + customerKey + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
