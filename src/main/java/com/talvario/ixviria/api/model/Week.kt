/*
 * Groups drivers under a date range; isExpanded defaults to false.
 */
package com.talvario.ixviria.api.model

import java.util.Date

data class Week(

		val startDate: Date?,
		val endDate: Date?,
		var drivers: MutableList<Driver>?,
		var isExpanded: Boolean = false) {



}
