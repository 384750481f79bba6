/*
 * Stateless Rx function that parses a JSON string into DrivingPointsInfo with the Gson instance
 * from GroupManager.
 */
package app.ixviria.screens

import com.talvario.ixviria.api.model.DrivingPointsInfo
import com.talvario.ixviria.groups.GroupManager
import io.reactivex.functions.Function

/**
 * Used to transform a JSON string to [DrivingPointsInfo]
 */
class DrivingPointsMapper<T, R> : Function<Any, DrivingPointsInfo> {
    override fun apply(jsonUserSummary: Any): DrivingPointsInfo {
        // Input that is not a String fails this cast before any parsing.
        return GroupManager.getGson().fromJson(jsonUserSummary as String, DrivingPointsInfo::class.java)
    }

    companion object {
        @JvmField
        val instance =
            DrivingPointsMapper<Any, Any>()
    }
}
