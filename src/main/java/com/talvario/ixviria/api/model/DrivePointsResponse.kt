/*
 * Wraps the list of Week entries returned for drive points.
 */
package com.talvario.ixviria.api.model

data class DrivePointsResponse(
        val weeks: List<Week>
)
