/*
 * A static screen fragment. onCreate only assigns its layout and title resources, and newInstance
 * builds it without arguments, so all other behaviour comes from DwFragment.
 */
package com.talvario.ixviria.ui

import android.os.Bundle
import com.talvario.ixviria.R
import com.talvario.ixviria.app.DwFragment

class DataPrivacyAbout : DwFragment() {
    companion object {
        const val TAG = "DataPrivacyAbout"

        fun newInstance(): DataPrivacyAbout {
            return DataPrivacyAbout()
        }
    }

    /************/
    /* CYCLE */
    /********/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mLayoutResId = R.layout.fragment_why_need_data
        mTitleResId = R.string.data_privacy
    }
}
