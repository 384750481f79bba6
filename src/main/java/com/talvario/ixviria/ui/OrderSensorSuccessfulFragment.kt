/*
 * Shows the confirmation screen after a sensor order, setting its layout, title and analytics
 * title. It also adds an options menu whose confirm item opens ActivateSensorFragment.
 */
package com.talvario.ixviria.ui

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import com.talvario.ixviria.R
import com.talvario.ixviria.app.DwFragment

class OrderSensorSuccessfulFragment : DwFragment() {
    companion object {
        const val TAG: String = "OrderSensorSuccessfulFragment"

        fun newInstance(): OrderSensorSuccessfulFragment {
            return OrderSensorSuccessfulFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mLayoutResId = R.layout.fragment_order_sensor_successful
        // The analytics title is resolved from the same string resource as the visible title.
        mAnalyticsTitle = getString(R.string.order_sensor_successful_screen_title)
        mTitleResId = R.string.order_sensor_successful_screen_title
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_order_sensor_successful, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId
        when (id) {
            R.id.menu_confirm -> mActivity.showFragment("ActivateSensorFragment", false)
            else -> {}
        }
        // Returns true for every item, including ones not matched above, so the base class never
        // handles any menu item here.
        return true
    }
}
