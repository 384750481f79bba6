/*
 * Immutable reward summary in which every property is required and non-null.
 */
package com.talvario.ixviria.api.model

import java.util.Date

data class SummaryReward(
        val totalEarned: Int,
        val summaryFromDate: Date,
        val currentBalance: Int,
        val totalSpent: Int,
        val expiredBalance: Int
)
