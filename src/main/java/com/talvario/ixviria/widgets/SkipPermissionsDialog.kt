package com.talvario.ixviria.widgets

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.talvario.ixviria.R
import com.talvario.ixviria.app.DwApp

class SkipPermissionsDialog : DialogFragment() {

    /**
     * Skip opens the link-sensor screen only when the flag argument is true; a missing or false
     * flag shows "TabFragment". The host activity must be DwApp, or the cast throws.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        val appName: String = getString(R.string.app_name)
        builder.setTitle(getString(R.string.warning))
        // Dialog message
        builder.setMessage(getString(R.string.warning_permission_message, appName, appName))
        // Negative button
        builder.setPositiveButton(getString(R.string.cancel)) { dialog, id -> dismiss() }
        // Positive button
        builder.setNegativeButton(getString(R.string.skip)) { dialog, id ->
            if (arguments?.getBoolean(SHOULD_SHOW_LINK_SENSOR) == true) {
                (activity as DwApp).openLinkSensorFragment()
            } else {
                (activity as DwApp).showFragment("TabFragment")
            }
            dialog.dismiss()
        }
        return builder.create()
    }

    companion object {

        const val TAG = "SkipPermissionsDialog"
        private const val SHOULD_SHOW_LINK_SENSOR = "SHOULD_SHOW_LINK_SENSOR"

        /**
         * The flag travels in the arguments bundle, which onCreateDialog reads when the skip
         * button is pressed.
         */
        fun newInstance(shouldShowLinkSensor: Boolean): SkipPermissionsDialog {
            val skipPermissionsDialog = SkipPermissionsDialog()
            val bundle = Bundle().apply {
                putBoolean(SHOULD_SHOW_LINK_SENSOR, shouldShowLinkSensor)
            }
            skipPermissionsDialog.arguments = bundle
            return skipPermissionsDialog
        }
    }
}
