/*
 * Wraps one Gson-mapped tagUser flag, which is true unless set otherwise.
 */
package com.talvario.ixviria.api.request

import com.google.gson.annotations.SerializedName

data class TagUserRequest(
    @SerializedName("tagUser")
    var tagUser: Boolean = true
)
