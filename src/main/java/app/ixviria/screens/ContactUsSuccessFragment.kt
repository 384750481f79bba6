/*
 * Success screen: onCreate stores the layout and title resource ids, onActivityCreated swaps the
 * action bar's up icon for a check mark, and Back always leads to the dashboard.
 */
package app.ixviria.screens

import android.os.Bundle
import com.talvario.ixviria.R
import com.talvario.ixviria.app.DwFragment

class ContactUsSuccessFragment : DwFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLayoutResId = R.layout.fragment_contact_us_successfull
        mTitleResId = R.string.success
    }

    override fun onBackPressed(): Boolean {
        mActivity.showFragment("DashboardFragment")
        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The !! means this throws if the hosting activity has no support action bar.
        mActivity.supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_check)
    }
}
