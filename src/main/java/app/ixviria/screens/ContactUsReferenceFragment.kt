/*
 * Overrides the success step so that the reference number is ignored and the activity is asked to
 * show "ContactUsSuccessfulFragment".
 */
package app.ixviria.screens

import com.talvario.ixviria.ui.ContactUsFragment

class ContactUsReferenceFragment : ContactUsFragment() {
    override fun showSuccessDialog(referenceNumber: String) {
        mActivity.showFragment("ContactUsSuccessfulFragment")
    }
}
