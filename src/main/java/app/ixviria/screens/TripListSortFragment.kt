/*
 * Shows the trip list and, for plan-holder drivers, opens a vehicle picker instead of the
 * inherited sort. When the trip list changes, the sort label is set from the saved vehicle choice,
 * the list is redrawn and a labeling hint may be shown. setData builds the adapter rows in a fixed
 * order: an optional recording placeholder, an optional header, and then the trips, filtered by
 * the saved vehicle string. The vehicle request's disposable is kept so that it can be disposed
 * when the view is destroyed.
 */
package app.ixviria.screens

import android.os.Bundle
import android.view.View

import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.VehicleFilter
import com.talvario.ixviria.app.AppPrefs
import com.talvario.ixviria.app.DwApplication
import com.talvario.ixviria.app.TripListFragment
import com.talvario.ixviria.ui.SortByVehicleFragment
import com.talvario.ixviria.util.ErrorDialog
import com.talvario.ixviria.util.ProcessedTripSummaryUtil
import com.talvario.sdk.CLog
import com.talvario.sdk.types.ProcessedTripSummary
import com.talvario.sdk.types.TripList
import com.talvario.sdk.types.TripState
import com.talvario.sdk.types.TripSummary
import com.squareup.otto.Subscribe
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import app.ui.list.TripSummaryAdapter

class TripListSortFragment : TripListFragment() {
    companion object {
        const val zeroIndex = 0
    }

    init {
        mShowMenuEditTrips = true
    }

    /**
     * Falls back to the "all vehicles" string when nothing is saved, so setData can compare
     * against that string to decide whether to skip filtering. A saved value can hold several
     * vehicle labels joined by ";".
     */
    fun getSavedVehicleName(): String? {
        val tripField = AppPrefs.get().getString(
            "vehicle_type",
            getString(R.string.tripListAllVehicles)
        )
        return tripField
    }

    /**
     * Set in onSubscribe and disposed in onDestroyView, so the vehicle callback does not touch a
     * view that is gone.
     */
    private var disposable: Disposable? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mListView.divider = null //no dividers for the trip list

        val adapter = mAdapter
        if (adapter is TripSummaryAdapter) {
            // Tapping the list header records an analytics tap and then enters edit mode through
            // onEditClick.
            adapter.headerClickListener = object : TripSummaryAdapter.HeaderClickListener {
                override fun onHeaderClick() {
                    DwApplication.AppAnalyticsSingleton.sendAnalytics(
                        R.string.analytics_category_trips_home,
                        R.string.analytics_action_tap,
                        "Bulk-Label-Trip-Start",
                        0
                    )
                    onEditClick()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable?.dispose()
    }

    override fun onSortClick() {
        // Only these two driver types fetch vehicles; every other driver type keeps the inherited
        // sort behavior.
        if (spService.driverType == "PLANHOLDER" || spService.driverType == "PLANHOLDER_AND_PRIMARY_DRIVER") {
            lanteTraApiService.vehicleFilter
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object : io.reactivex.Observer<List<VehicleFilter>> {
                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(vehiclesArray: List<VehicleFilter>) {
                        // Unnamed vehicles get numbered labels in order. For example, names [null,
                        // "Car", ""] become "<primary_driver> 1", "Car" and "<primary_driver> 2".
                        // The received objects are changed in place.
                        if (vehiclesArray.isNotEmpty()) {
                            var primaryDriverIndex = 1
                            val vehicles = ArrayList<VehicleFilter>()
                            for (vehicle in vehiclesArray) {
                                if (vehicle.name.isNullOrEmpty()) {
                                    vehicle.name =
                                        getString(R.string.primary_driver) + " " + primaryDriverIndex
                                    primaryDriverIndex++
                                }
                                vehicles.add(vehicle)
                            }

                            // Clears the cached trips before the sort screen opens.
                            tripSummaryList?.clear()
                            mActivity.showFragment(
                                "SortByVehicleFragment",
                                SortByVehicleFragment.newInstance(vehicles)
                            )
                        } else {
                            val errorDialog =
                                ErrorDialog("Vehicle list is empty", "There are no linked vehicles")
                            showErrorDialog(errorDialog)
                        }
                    }

                    override fun onError(e: Throwable) {
                        val errorDialog = ErrorDialog("Error", "Something went wrong. Try again later.")
                        showErrorDialog(errorDialog)
                    }

                    override fun onComplete() {
                    }
                })

        } else {
            super.onSortClick()
        }
    }

    @Subscribe
    override fun onTripListChanged(list: TripList) {
        CLog.v(TAG, "onTripListChanged $list")

        // Without the sort view or a context, getString and the label update below cannot run, so
        // the event is ignored.
        if (mSort == null || context == null) {
            return
        }

        val vehicleName = getSavedVehicleName()

        mSort.text =
            if (vehicleName.isNullOrEmpty())
                getString(R.string.trip_label_sort)
            else
                getSavedVehicleName()

        if (list.trips.isNotEmpty()) {
            // Returns without redrawing when tripListWasAddedBefore reports these trips.
            if (tripListWasAddedBefore(list.trips)) {
                return
            }
            tripSummaryList = list.trips
            setData(tripSummaryList)
            toggleListViewVisibility(true)
            // if the trip has ended and either the label dialog or recording dialog hasn't been shown yet
            // show the hint to start labeling trips
            if (list.trips.size > USER_LABEL_HINT_MIN_TRIP_COUNT) {
                // Reads the entry at index 1, which exists because the size check above requires
                // more trips than the hint threshold.
                val lastProcessedTrip = list.trips[1] as ProcessedTripSummary
                if (lastProcessedTrip.tripState == TripState.COMPLETE) {
                    if ((mAdapter.showedRecordingDialogTime == null) || (mAdapter.showedLabelDialogTime == null)) {
                        // if one hasn't been shown yet, show the hint
                        fillHint()
                        // Returning here leaves the hint visible; every other path with trips
                        // falls through and hides it.
                        return
                    }
                }
            }
            mHint.visibility = View.GONE
        } else {
            mHint.visibility = View.GONE
            toggleListViewVisibility(false)
        }
    }

    /**
     * Builds the rows from scratch on each call and then replaces the whole adapter content.
     */
    override fun setData(passedTrips: List<ProcessedTripSummary>) {
        val data = ArrayList<ProcessedTripSummary>()
        val vehicleName = getSavedVehicleName()

        // add a recording placeholder card when no trip is recording
        if (!ProcessedTripSummaryUtil.isHaveRecording(passedTrips)) {
            val summary = ProcessedTripSummary()
            summary.tripState = TripState.RECORDING
            data.add(summary)
        }

        if (resources.getBoolean(R.bool.enableTripLabelingInPreviousTrips)) {
            // add header on top of list
                val header = ProcessedTripSummary()
                header.driveId = "PROCESSED_TRIP_SUMMARY_HEADER"
                data.add(header)
            }

        // An exact match with the "all vehicles" string means no filter is applied.
        if (getString(R.string.tripListAllVehicles) == vehicleName) {
            data.addAll(passedTrips)
        } else {
            val trips = ArrayList<ProcessedTripSummary>()
            val vehicleName = getSavedVehicleName()
            // Each ";"-separated part is one vehicle label. For example, "MakeA ModelB 7;MakeC
            // ModelD / R1" keeps a trip whose vehicle gives "MakeA ModelB 7" by id or "MakeC
            // ModelD / R1" by registration. If the saved name is null, no trips are added.
            val vehicleNameArray = vehicleName?.split(";")

            if (!vehicleNameArray.isNullOrEmpty()) {
                // trips without a vehicle are always kept
                for (vehicle in passedTrips) {
                    if ((vehicle.vehicle == null)
                        || vehicleNameArray.contains("${vehicle.vehicle.make} ${vehicle.vehicle.model} ${vehicle.vehicle.vehicleId}")
                        || vehicleNameArray.contains("${vehicle.vehicle.make} ${vehicle.vehicle.model} / ${vehicle.vehicle.registration}")) {
                        trips.add(vehicle)
                    }
                }
            }
            data.addAll(trips)
        }

        // The list is empty only when no placeholder or header was added and no trip passed the
        // filter.
        val isEmpty = data.isEmpty()

        // The list view and the "no trips" view are toggled opposite to each other, so exactly one
        // of them shows.
        mListView.visibility = if (isEmpty) View.GONE else View.VISIBLE
        val noTrips = mFragmentView.findViewById<View>(R.id.tripListNoTrips)
        noTrips.visibility = if (isEmpty) View.VISIBLE else View.GONE

        mAdapter.clear()
        mAdapter.addAll(data)
        mAdapter.notifyDataSetChanged()
    }

    /**
     * clears the cached trip summary list before the trips are sorted again
     */
    override fun updateTripsAfterSort(value: String?) {
        tripSummaryList?.clear()
        super.updateTripsAfterSort(value)
    }
}
