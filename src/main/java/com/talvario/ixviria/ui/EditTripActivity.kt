/*
 * Lets the user pick one transportation mode and applies it to every trip whose id was passed in
 * the intent, then closes. onCreate reads the ids before calling setAdapter, so the set is already
 * filled when a row can be tapped. setAdapter builds the option names, icons and modes, hands them
 * to TripTypeAdapter and wires its click listener to setTripType. setTripType writes the mode
 * through tripManager and always finishes the activity.
 */
package com.talvario.ixviria.ui

import android.content.res.TypedArray
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.adapters.TripTypeAdapter
import com.talvario.ixviria.app.AppModelActivity
import com.talvario.ixviria.app.DwApplication
import com.talvario.ixviria.app.EditTripFragment
import com.talvario.sdk.CLog
import com.talvario.sdk.types.DriveDetectorType
import com.talvario.sdk.types.UserTransportationMode
import java.util.HashSet

class EditTripActivity : AppModelActivity() {
    companion object {
        /**
         * The value must be a String array extra; if it is missing or of another type,
         * mBulkEditTripIds stays null.
         */
        const val TRIP_IDS = "tripIds"
    }

    var mToolbar: Toolbar? = null

    /**
     * Null until a String array extra is read. As a HashSet, repeated ids collapse, so ["a", "b",
     * "a"] becomes {a, b}.
     */
    var mBulkEditTripIds: Set<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_trip)

        mToolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(mToolbar)
        setActionBarTitle(DwApplication.getApplication().localizedContext.getString(R.string.dialog_trip_edit_title))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (intent != null) {
            val tripIds = intent.getStringArrayExtra(TRIP_IDS)
            if(tripIds != null) {
                mBulkEditTripIds = HashSet(tripIds.toList())
            }
        }

        setAdapter()
    }

    private fun setAdapter() {
        val listToolbarOptions = ArrayList<String>()
        val listTransModes = ArrayList<UserTransportationMode>()
        // Assigned in both branches of the if below, which is what lets it be a val without an
        // initial value.
        val listIconImages: TypedArray
        // this build always offers only the tag-only transportation modes
        val hasListOptions: Boolean = if(model.configuration.activeDriveDetector == DriveDetectorType.TAG ||
                "taw" == "taw") {
            // The tag-only branch pairs the tag-only name and icon arrays with the two modes
            // DRIVER and PASSENGER, and passes hasListOptions as false.
            resources.getStringArray(R.array.user_transportation_modes_tag_only).toCollection(listToolbarOptions)
            listIconImages = resources.obtainTypedArray(R.array.user_transportation_color_icons_tag_only)
            arrayOf(UserTransportationMode.DRIVER, UserTransportationMode.PASSENGER).toCollection(listTransModes)
            false
        } else {
            resources.getStringArray(R.array.user_transportation_modes).toCollection(listToolbarOptions)
            listIconImages = resources.obtainTypedArray(R.array.user_transportation_color_icons)
            arrayOf(
                UserTransportationMode.DRIVER,
                UserTransportationMode.PASSENGER,
                UserTransportationMode.TRAIN,
                UserTransportationMode.MOTORCYCLE,
                UserTransportationMode.BIKE,
                UserTransportationMode.BUS,
                UserTransportationMode.BOAT,
                UserTransportationMode.PLANE,
                UserTransportationMode.FOOT,
                UserTransportationMode.OTHER,
                UserTransportationMode.NOTCAR).toCollection(listTransModes)
            true
        }

        // The anonymous listener is the only route from a tapped row back to this activity; it
        // forwards the chosen mode to setTripType.
        val tripTypeAdapter = TripTypeAdapter(
            this,
            listToolbarOptions,
            listIconImages,
            listTransModes,
            hasListOptions,
            object : EditTripFragment.ITripTypeClickListener {
                override fun onTripTypeClicked(tripType: UserTransportationMode) {
                    setTripType(tripType)
                }
            })
        val recyclerView: RecyclerView = findViewById(R.id.trans_mode_list)
        recyclerView.adapter = tripTypeAdapter

        val dividerItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    private fun setTripType(tripType: UserTransportationMode) {
        // When no ids were passed, nothing is saved, but the activity still finishes, so the tap
        // simply closes the screen.
        if (mBulkEditTripIds != null) {
            model.tripManager.setUserTransportationMode(mBulkEditTripIds, tripType)
        } else {
            CLog.e("EditTripFragment", "mBulkEditTripIds was null, please resolve this issue")
        }
        finish()
    }


}
