/*
 * Mutable voucher period model where every field has a default, so it can be built with no
 * arguments.
 */
package com.talvario.ixviria.api.model

import java.util.Date

data class MonthlyVoucher(
        var startDate: Date? = null,
        var endDate: Date? = null,
        var openingBalance: Int = 0,
        var closingBalance: Int = 0,
        var vouchers:  MutableList<ClaimedVoucher>? = null
)
