/*
 * Shows a notice whose OK button records in SPService that the notice has been shown, then closes
 * it.
 */
package com.talvario.ixviria.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.talvario.ixviria.R
import com.talvario.ixviria.api.SPService

class POPIDialog : DialogFragment() {

    companion object {
        const val TAG = "POPIDialog"

        fun newInstance(): POPIDialog {
            return POPIDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.popi_dialog_titile)
        builder.setMessage(R.string.popi_dialog_message)
        builder.setPositiveButton(getString(R.string.ok), object: DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // The flag is written only on OK; leaving the dialog with the back button
                        // closes it without setting the flag, because the dialog stays cancelable.
                        val spService = SPService.getSPService(requireContext())
                        spService.setPOPIShown(true)
                        // cancel() closes the dialog through the cancel path rather than through
                        // dismiss().
                        dialog.cancel()
                    }

                })
        return builder.create()
    }
}
