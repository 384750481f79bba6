/*
 * Pairs nullable balances and a nullable expiry date with a voucher list that cannot be null.
 */
package com.talvario.ixviria.api.response

import com.talvario.ixviria.api.model.Voucher
import java.util.Date

data class AvailableVouchersResponse(
    val currentBalance: Int?,
    val expiringBalance: Int?,
    val expiringBalanceDate: Date?,
    var vouchers: List<Voucher>
)
