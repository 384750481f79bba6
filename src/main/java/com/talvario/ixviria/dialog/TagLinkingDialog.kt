/*
 * Asks the user to link a tag and, on the positive button, opens the vehicle detail screen of the
 * host DwApp activity for one vehicle. newInstance puts the vehicle map and the key for the chosen
 * vehicle into the arguments, and onCreateDialog copies them into the lateinit fields before the
 * button reads them.
 */
package com.talvario.ixviria.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.talvario.ixviria.R
import com.talvario.ixviria.app.DwApp
import com.talvario.sdk.types.Vehicle

import java.util.HashMap

class TagLinkingDialog : DialogFragment() {

    private lateinit var vehicles: HashMap<String, Vehicle>
    /**
     * Holds the vehicleId given to newInstance, used as the key into vehicles.
     */
    private lateinit var vehicleName: String
    companion object {
        const val VEHICLES = "VEHICLES"
        const val VEHICLE_NAME = "VEHICLE_NAME"
        const val TAG = "TagLinkingDialog"

        fun newInstance(vehicleId: String, vehicles: HashMap<String, Vehicle>): TagLinkingDialog {
            val args = Bundle().apply {
                putSerializable(VEHICLES, vehicles)
                putString(VEHICLE_NAME, vehicleId)
            }
            return TagLinkingDialog().apply {
                arguments = args
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the host activity is not a DwApp.
        val dwApp = activity as DwApp
        // Without arguments both fields stay unset, and reading them in the positive button would
        // throw.
        arguments?.apply {
            vehicles = getSerializable(VEHICLES) as HashMap<String, Vehicle>
            vehicleName = getString(VEHICLE_NAME).toString()
        }
        val txtView = TextView(requireContext())
        txtView.text = getString(R.string.tripListLinkTagMessage)
        // Padding values are in pixels.
        txtView.setPadding(60, 20, 60, 20)
        val builder = AlertDialog.Builder(dwApp)
        builder.setTitle(R.string.tripListNoLinkTag)
            builder.setNegativeButton(R.string.tripListNotNow, null)
                .setView(txtView)
            builder.setPositiveButton(R.string.trupListLinkTag) { _, _ -> dwApp
                    .showVehicleDetailFragment(vehicles[vehicleName])
                dismiss()
            }
            return builder.create()
    }
}
