/*
 * Records an amount together with the date on which it expired.
 */
package com.talvario.ixviria.api.model

import java.util.Date

data class Expired(
        val expiredDate: Date,
        val amount :Int
)
