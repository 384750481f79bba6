/*
 * Models the dashboard response. An optional Result holds program flags and driver type, and can
 * carry a LatestReward with its status, dates and image.
 */
package com.talvario.ixviria.api.model

import java.util.Date

class DashboardMainResponse{
    class Result(
            val programStartDate: String?,
            val driverType: String,
            val rewardsAvailableInd: Boolean,
            val canLinkSensor: Boolean = true,
            val canOrderSensor:Boolean
    ){
        /**
         * Declared outside the constructor, so it stays null until something assigns it. The same
         * holds for tagStatus and telemProgramId.
         */
        var latestReward: LatestReward? = null
        var tagStatus:String?=null
        var telemProgramId:String?=null
    }

    class LatestReward(
            val goalCd: Int,
            val goalDescription: String?,
            val rewardNo: Int,
            val rewardCd: Int,
            val imageCd: Int,
            val rewardDescription: String,
            val rewardDate: Date,
            val expiryDate: Date,
            val statusCd: Int,
            val statusDescription: String,
            val imageUrl: String
    )
    /**
     * Null when no result was set, so readers must handle its absence.
     */
    var result: Result?=null
}
