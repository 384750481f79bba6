/*
 * Shows a checklist of permissions and device settings the app wants, lets the user grant each
 * one, and gates the continue button on all of them being filled. generatePermissions builds the
 * rows, each marked checked when already granted, and hands them to PermissionsAdapter. Row taps
 * arrive through permissionClicked, which starts a runtime permission request, a settings screen
 * or a Bluetooth enable. The results come back in onRequestPermissionsResult or onActivityResult
 * and update the matching row by its type code. The type codes double as request codes, and
 * allPermissionsFilled sets the flag the continue button reads.
 */
package com.talvario.ixviria.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.adapters.PermissionsAdapter
import com.talvario.ixviria.model.Permission
import com.talvario.ixviria.util.PermissionsListener
import com.talvario.ixviria.widgets.SkipPermissionsDialog

class PermissionFragment : DwFragment(), PermissionsListener {
    private lateinit var permissionsAdapter: PermissionsAdapter
    private lateinit var continueButton: TextView
    private lateinit var appName: String
    /**
     * Set only by allPermissionsFilled and never cleared here; it decides whether continue
     * navigates onward or shows SkipPermissionsDialog.
     */
    private var isAllPermissions: Boolean = false
    /**
     * Cached by bluetoothPermission and reused by checkBluetooth, which looks it up again if it is
     * still null.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null

    /**
     * Rows keep a fixed order: location, Bluetooth, battery optimization, activity recognition,
     * then the launch settings row. Location is always present, and the others are left out when
     * their builder returns null.
     */
    private fun generatePermissions(): ArrayList<Permission> {
        val rowList = ArrayList<Permission>()

        //Location permission
        rowList.add(locationPermission())

        // Bluetooth Permission
        bluetoothPermission()?.let { rowList.add(it) }

        // Battery Optimization
        batteryOptimizationPermission()?.let { rowList.add(it) }

        // Physical Activity permission
        activityRecognitionPermission()?.let { rowList.add(it) }

        // Huawei Launch Settings
        huaweiLaunchSettingsPermission()?.let { rowList.add(it) }

        return rowList
    }

    private fun huaweiLaunchSettingsPermission(): Permission? {
        val manufacturer = Build.MANUFACTURER
        // Build.MANUFACTURER is lowercased before comparing with HUAWEI, so any capitalisation of
        // that name matches.
        if (HUAWEI == manufacturer.toLowerCase()) {
            val title = getString(R.string.huawei_launch_settings)
            val description = getString(R.string.huawei_launch_settings_description)
            return Permission(title, description, HUAWEI_LAUNCH_SETTINGS)
        }
        return null
    }

    private fun activityRecognitionPermission(): Permission? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val title = getString(R.string.activity_recognition)
            val description = getString(R.string.activity_recognition_description, appName)
            val permission = Permission(title, description, ACTIVITY_RECOGNITION)
            // On Q and above the row starts checked when ACTIVITY_RECOGNITION is already granted;
            // below Q no row is made.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
                permission.isChecked = true
            }
            return permission
        }

        return null
    }

    private fun batteryOptimizationPermission(): Permission? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val title = getString(R.string.battery_optimization)
            val description = getString(R.string.battery_optimization_description, appName)
            val permission = Permission(title, description, BATTERY_OPTIMIZATION)
            val packageName = requireActivity().packageName
            val pm = requireActivity().getSystemService(Context.POWER_SERVICE) as PowerManager
            // The row starts checked when the package is already exempt from battery
            // optimizations.
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                permission.isChecked = true
            }
            return permission
        }
        return null
    }

    private fun bluetoothPermission(): Permission? {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // Device does not support Bluetooth, do not ask the permission
        if (bluetoothAdapter == null) return null

        // No row is made when the device has no Bluetooth adapter or when accountManager.isTagUser
        // is false; otherwise the checkmark mirrors whether Bluetooth is currently enabled.
        if (!mModel.accountManager.isTagUser) return null

        val title = getString(R.string.bluetooth)
        val description = getString(R.string.bluetooth_description, appName)

        return Permission(title, description, BLUETOOTH).apply {
            isChecked = bluetoothAdapter?.isEnabled!!
        }
    }

    private fun locationPermission(): Permission {
        val title = getString(R.string.location_permission)
        val description = getString(R.string.location_permission_description, appName)

        val permission = Permission(title, description, LOCATION)
        permission.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The negated OR means checked only when every listed permission is granted. For
                // example, on Q with fine and coarse granted but background denied, the expression
                // is !(true) = false, so the row starts unchecked.
                isChecked = !(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            } else {
                isChecked = !(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            }
        }
        return permission
    }

    @SuppressLint("MissingPermission")
    private fun checkBluetooth(permission: Permission) {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        // enable() is called and the row marked checked at once, without waiting for the radio to
        // turn on. An already enabled adapter leaves the row as it was, and the adapter is told to
        // refresh the row in both cases.
        bluetoothAdapter?.apply {
            if (!isEnabled) {
                enable()
                permission.isChecked = true
            }
        }

        permissionsAdapter.updatePermission(permission)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val permissionRV: RecyclerView
        permissionRV = mFragmentView.findViewById(R.id.permissionRV)

        // appName must already be set by onCreate, because the row descriptions are formatted with
        // it and reading the lateinit field any earlier would throw.
        val rowList = generatePermissions()

        permissionsAdapter = PermissionsAdapter(rowList)
        permissionsAdapter.setPermissionsListener(this)
        permissionRV.adapter = permissionsAdapter

        permissionRV.addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))

        // Writes true under the PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT key each time the
        // list is built.
        putSharedPreference("PREF_SHOWED_REQUEST_LOCATION_PERMISSION_FRAGMENT", true, TAG)

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are walked in order, and the first denial marks the row unchecked and returns,
        // ignoring later entries. If every entry is granted, the row is marked checked once per
        // entry.
        for (i in grantResults.indices) {
            if (requestCode == LOCATION) {

                // On Q and above, a granted foreground result with background location still
                // missing starts a second step instead of checking the row. That step is a
                // background-only request with code 1222 when the system would show a rationale,
                // and otherwise the app details settings screen with code 1223. It returns at
                // once, so the LOCATION row is not updated here.
                if (
                        grantResults[i] == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                            // background location request
                            requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), 1222)
                        } else {
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val app = DwApplication.getApplication()
                            intent.data = Uri.fromParts("package", app.packageName, null)
                            // app details settings, result handled in onActivityResult
                            startActivityForResult(intent, 1223)
                        }
                        return
                    } else {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            permissionsAdapter.updatePermission(requestCode, false)
                            return
                        } else {
                            permissionsAdapter.updatePermission(requestCode, true)
                        }
                    }
                } else {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsAdapter.updatePermission(requestCode, false)
                        return
                    } else {
                        permissionsAdapter.updatePermission(requestCode, true)
                    }
                }

            } else if (requestCode == 1222) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsAdapter.updatePermission(LOCATION, false)
                    return
                } else {
                    permissionsAdapter.updatePermission(LOCATION, true)
                }
            } else {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionsAdapter.updatePermission(requestCode, false)
                    return
                } else {
                    permissionsAdapter.updatePermission(requestCode, true)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == BATTERY_OPTIMIZATION) {
            // The battery row follows the settings screen's result code: RESULT_OK checks it, and
            // any other code unchecks it.
            permissionsAdapter.updatePermission(BATTERY_OPTIMIZATION, resultCode == Activity.RESULT_OK)
        } else if (requestCode == HUAWEI_LAUNCH_SETTINGS) {
            // Returning from the general settings screen always checks the launch settings row,
            // whatever the user did there.
            permissionsAdapter.updatePermission(HUAWEI_LAUNCH_SETTINGS, true)
        } else if ((requestCode == 1223) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
            // After the app details screen, the LOCATION row is checked only if background
            // location is now granted.
            val result = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
            permissionsAdapter.updatePermission(LOCATION, !result)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        continueButton = view.findViewById(R.id.continue_permission)
        continueButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (isAllPermissions) {

                    // A missing arguments bundle gives null here, which is not true, so navigation
                    // falls through to TabFragment.
                    val shouldShowLinkSensor = arguments?.getBoolean(SHOULD_SHOW_LINK_SENSOR)
                    if (shouldShowLinkSensor == true) {
                        mActivity.openLinkSensorFragment()

                    } else {
                        mActivity.showFragment("TabFragment")
                    }

                } else {
                    // The dialog receives the same flag, defaulting to false when no arguments
                    // were given.
                    val shouldShowLinkSensor = arguments?.getBoolean(SHOULD_SHOW_LINK_SENSOR) ?: false
                    val dialog = SkipPermissionsDialog.newInstance(shouldShowLinkSensor)
                    dialog.show(childFragmentManager, "SkipPermissionsDialog")
                }
            }
        })
    }

    override fun permissionClicked(permission: Permission) {
        when (permission.type) {
            LOCATION -> {
                askLocation()
            }
            BLUETOOTH -> {
                checkBluetooth(permission)
            }
            BATTERY_OPTIMIZATION -> {
                askBatteryOptimization()
            }
            ACTIVITY_RECOGNITION -> {
                askActivityRecognition()
            }

            HUAWEI_LAUNCH_SETTINGS -> {
                // Opens the general system settings screen, and its return is handled in
                // onActivityResult under HUAWEI_LAUNCH_SETTINGS.
                startActivityForResult(Intent("android.settings.SETTINGS"), HUAWEI_LAUNCH_SETTINGS)
            }
        }
    }

    private fun askLocation() {
        val permissions: Array<String>
        permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        // On R and above only fine and coarse are requested, so the array built above is unused
        // there. Background location is then sought through the LOCATION result handling in
        // onRequestPermissionsResult. On Q alone, all three are asked for in one request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestPermissions(
                    arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION)
        } else {
            requestPermissions(permissions, LOCATION)
        }
    }

    private fun askBatteryOptimization() {
        val packageName = requireActivity().packageName
        val pm = requireContext().getSystemService(Context.POWER_SERVICE) as PowerManager
        // Does nothing when already exempt or below M, and in that case no result arrives, so the
        // row is not updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !pm.isIgnoringBatteryOptimizations(packageName)) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:$packageName")
            startActivityForResult(intent, BATTERY_OPTIMIZATION)
        }
    }

    private fun askActivityRecognition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Below Q no request is made and the row gets no result.
            requestPermissions(
                    arrayOf(Manifest.permission.ACTIVITY_RECOGNITION), ACTIVITY_RECOGNITION)
        }
    }

    override fun allPermissionsFilled() {
        isAllPermissions = true
    }

    companion object {
        const val SHOULD_SHOW_LINK_SENSOR = "SHOULD_SHOW_LINK_SENSOR"
        /**
         * Each row type code is also used as its request code, and the values stay distinct from
         * the 1222 and 1223 codes used for the background location steps.
         */
        const val LOCATION: Int = 5
        const val BLUETOOTH: Int = 1
        const val BATTERY_OPTIMIZATION: Int = 4
        const val ACTIVITY_RECOGNITION: Int = 2
        const val HUAWEI_LAUNCH_SETTINGS: Int = 6
        const val HUAWEI = "huawei"

        const val TAG = "PermissionFragment"

        fun newInstance(): PermissionFragment {
            return PermissionFragment()
        }

        /**
         * The flag is read back by the continue button, and the no-argument factory leaves
         * arguments null, which behaves as false.
         */
        fun newInstance(shouldShowLinkSensor: Boolean): PermissionFragment {
            val fragment = PermissionFragment()
            val bundle = Bundle()
            bundle.putBoolean(SHOULD_SHOW_LINK_SENSOR, shouldShowLinkSensor)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLayoutResId = R.layout.fragment_permission

        appName = getString(R.string.app_name)
    }
}
