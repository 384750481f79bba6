/*
 * Immutable model that groups a date range's reward total with its reward and expired lists.
 */
package com.talvario.ixviria.api.model

import java.util.Date

data class MonthlyReward(
        val startDate: Date,
        val endDate: Date,
        val totalRewards: Int,
        val rewards: List<Reward>,
        val expired: List<Expired>
)
