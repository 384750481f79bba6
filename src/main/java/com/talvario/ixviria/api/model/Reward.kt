/*
 * Reward model whose two balances are fixed at construction, while all other fields stay mutable
 * and default to null, zero or false.
 */
package com.talvario.ixviria.api.model

import java.util.Date

/**
 * As a data class, its equals, hashCode and copy cover all twelve properties.
 */
data class Reward(
        val currentBalance: Int = 0,
        val expiringBalance: Int = 0,
        var expiringBalanceDate: Date? = null,
        var achievableRewards: MutableList<AchievableReward>? = null,
        var logos: MutableList<String>? = null,
        var claimedVouchers: MutableList<ClaimedVoucher>? = null,
        var startDate: Date? = null,
        var endDate: Date? = null,
        var amount: Int = 0,
        var expired: Boolean = false,
        var type: Int = 1,
        var isEmpty: Boolean = false
)
