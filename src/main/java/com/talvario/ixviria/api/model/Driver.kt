/*
 * Describes a driver's name, type and points. Points may be null, while maxPoints may not.
 */
package com.talvario.ixviria.api.model

data class Driver(
        val name: String,
        val type: String,
        val points: Int?,
        val maxPoints: Int
)
