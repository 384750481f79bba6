/*
 * Voucher data, Serializable so it can be stored or passed whole; every field but selectable has a
 * default, so callers must always supply selectable.
 */
package com.talvario.ixviria.api.model

import java.io.Serializable
import java.util.Date

data class Voucher(
        var voucherNo: Long = 0,
        var voucherCd: Int = 0,
        val description: String? = null,
        var valueDescription: String? = null,
        var serialNo: Long = 0,
        var dateClaimed: Date? = null,
        var expiryDate: Date? = null,
        var amount: Int = 0,
        var imageUrl: String? = null,
        var type: Int = 1,
        var isChecked: Boolean = false,
        var selectable: Boolean) : Serializable
