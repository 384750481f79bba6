package app.ixviria.screens

import com.talvario.ixviria.api.model.DrivingPointsInfo
import com.talvario.sdk.types.QueuedNetworkCallback
import com.talvario.sdk.types.UserSummaryResponse

class UserSummaryCallback(val fragment: RewardsFragment, val info: DrivingPointsInfo) : QueuedNetworkCallback<UserSummaryResponse> {

    override fun enqueued() {
    }

    override fun deauthorized(rawResponse: UserSummaryResponse) {
    }

    override fun skipped() {
        //nothing to do here
    }

    override fun post(postObj: UserSummaryResponse) {
        // Points are updated with the info passed in only when the account manager
        // already holds a user summary.
        val accountManager = fragment.mModel.accountManager
        val userSummary = accountManager.userSummary
        if (userSummary != null) {
            fragment.updateDrivingPoints(info)
        }

    }

}
