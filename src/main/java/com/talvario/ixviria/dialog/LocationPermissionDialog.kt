/*
 * Explains the need for location access and, on OK, either asks the system for location
 * permissions or opens this app's settings page. The choice depends on the Android version and on
 * shouldShowRequestPermissionRationale: the system prompt is used only when the platform reports a
 * rationale, and otherwise the user is sent to settings. Results come back to the host activity,
 * with request code 200 for the permission prompt and 1223 for the settings screen.
 */
package com.talvario.ixviria.dialog

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.core.app.ActivityCompat

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.talvario.ixviria.R
import com.talvario.ixviria.app.DwApplication

class LocationPermissionDialog : DialogFragment() {
    companion object {
        const val TAG = "LocationPermissionDialog"
        fun newInstance(): LocationPermissionDialog {
            return LocationPermissionDialog()
        }
    }

    // True only if a rationale should be shown for every given permission
    private fun checkAllPermissions(permissions: Array<out String>): Boolean {
        // Starts true, so an empty array also yields true; any single permission without a
        // rationale turns it false.
        var allPermissionsDenied = true
        for (permission in permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                allPermissionsDenied = false
            }
        }
        return allPermissionsDenied
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.dialog_location_10_title)
        builder.setMessage(R.string.dialog_location_10_message)
        builder.setPositiveButton(getString(R.string.ok), object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dismiss()
                        // On Q and later the background permission joins the set, so on Q the
                        // pre-R branch below needs a rationale for all three.
                        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            )
                        } else {
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        }
                        // From R on, background location is left out of the request, and the
                        // prompt is used only when both fine and coarse have a rationale; if
                        // either lacks one, settings open instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                && ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)){
                                ActivityCompat.requestPermissions(requireActivity(), arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 200)
                            }
                            else {
                                // Permissions can no longer be requested, send the user to the app settings
                                activity!!.startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.fromParts("package", DwApplication.getApplication().packageName, null)), 1223)
                            }
                        }
                        else {
                            // Below R, the prompt asks for every permission in the array,
                            // including background on Q, and only if each one has a rationale.
                            if (checkAllPermissions(permissions)) {
                                ActivityCompat.requestPermissions(requireActivity(), permissions, 200)
                            }
                            else {
                                activity?.startActivityForResult(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.fromParts("package", DwApplication.getApplication().packageName, null)), 1223)
                            }
                        }
                    }
                })
        return builder.create()
    }
}
