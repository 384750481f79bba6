package com.talvario.ixviria.ui

import com.talvario.ixviria.api.model.VehicleFilter

/**
 * The trip list's vehicle picker for plan holders: a [SortVehiclesFragment] listing each vehicle
 * filter followed by its vehicles, none checked. The picker saves the checked names to
 * "vehicle_type", which the trip list filters by.
 */
object SortByVehicleFragment {
    fun newInstance(vehicles: ArrayList<VehicleFilter>): SortVehiclesFragment {
        val items = ArrayList<SortVehiclesFragment.SortItem>()
        for (filter in vehicles) {
            items.add(SortVehiclesFragment.SortItem(false, filter))
            for (vehicle in filter.vehicles) {
                items.add(SortVehiclesFragment.SortItem(false, vehicle))
            }
        }
        return SortVehiclesFragment.newInstance(items)
    }
}
