/*
 * Wraps one list of monthly rewards, declared non-nullable.
 */
package com.talvario.ixviria.api.response

import com.talvario.ixviria.api.model.MonthlyReward

data class MonthlyEarningResponse(
    val monthlyRewards: List<MonthlyReward>
)
