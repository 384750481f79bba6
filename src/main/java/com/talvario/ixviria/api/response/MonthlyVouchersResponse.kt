/*
 * Wraps an optional list of monthly vouchers, which is null by default.
 */
package com.talvario.ixviria.api.response

import com.talvario.ixviria.api.model.MonthlyVoucher

data class MonthlyVouchersResponse(
    var monthlyVouchers: List<MonthlyVoucher>? = null
)
