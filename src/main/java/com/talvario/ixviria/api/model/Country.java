/*
 * Maps the COUNTRY and COUNTRY_CODE keys onto fields through Gson's serialized names.
 */
package com.talvario.ixviria.api.model;

import com.google.gson.annotations.SerializedName;

public class Country {
    @SerializedName(value="COUNTRY")
    public String country;

    @SerializedName(value="COUNTRY_CODE")
    public String code;
}
