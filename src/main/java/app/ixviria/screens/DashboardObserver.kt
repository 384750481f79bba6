/*
 * Receives the dashboard response and decides what the rewards fragment shows: it records the
 * fleet flag on the activity, stores whether sensors can be ordered, then either loads primary
 * driver data or shows the empty state.
 */
package app.ixviria.screens

import com.talvario.ixviria.api.model.DashboardMainResponse
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Observer for the dashboard main response
 */
class DashboardObserver(val fragment: RewardsFragment) : Observer<Any> {
    override fun onNext(dashboardMainResponse: Any) {
        // Any emitted item that is not a DashboardMainResponse fails this cast.
        val dashboardMainResponse = dashboardMainResponse as DashboardMainResponse
        // "FLEET" sets isFleetUser to true and any other non-null id sets it to false; a null id
        // leaves both activity fields untouched.
        if (dashboardMainResponse.result != null && dashboardMainResponse.result?.telemProgramId !=
            null) {
            fragment.mActivity.isFleetUser =
                "FLEET" == dashboardMainResponse.result?.telemProgramId
            fragment.mActivity.methodForCheckingFleetUserWasCalled = true
        }

        if (dashboardMainResponse.result != null) {
            // The sensor flag is stored before branching, so it is kept even when no rewards are
            // available.
            fragment.spService.setCanOrderSensors(dashboardMainResponse.result!!.canOrderSensor)
            if (dashboardMainResponse.result!!.rewardsAvailableInd) {
                fragment.loadPrimaryDriverData()
            } else {
                fragment.showEmptyState()
            }
        }
    }

    override fun onSubscribe(disposable: Disposable) {
        fragment.disposables.add(disposable)
    }

    /**
     * A failed request ends in the same empty state as unavailable rewards; a null result in
     * onNext shows neither.
     */
    override fun onError(e: Throwable) {
        e.printStackTrace()
        fragment.showEmptyState()
    }

    override fun onComplete() {}
}
