/*
 * Holds a nullable description and a nullable sensorOrdered flag, both null by default.
 */
package com.talvario.ixviria.api.response

data class OrderSensorResponse(
    var description: String? = null,
    var sensorOrdered: Boolean? = null
)
