/*
 * Plan holder variant that keeps the base setup but uses its own layout, and whose data load
 * fetches driving history points only.
 */
package app.ixviria.screens

import android.os.Bundle
import com.talvario.ixviria.R
import com.talvario.ixviria.ui.DriveFragmentPlanHolder

class DrivePlanHolderFragment : DriveFragmentPlanHolder() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLayoutResId = R.layout.fragment_taw_drive_plan_holder
    }

    override fun loadData() {
       loadDrivingHistoryPoints()
    }
}
