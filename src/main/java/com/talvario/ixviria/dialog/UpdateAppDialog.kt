/*
 * Prompts the user to update the app and, on the update button, opens the app's store listing. It
 * first tries the market: scheme handled by a store app and falls back to the web listing URL when
 * no activity can take that intent. The dialog is not cancelable, so only its two buttons close
 * it.
 */
package com.talvario.ixviria.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.talvario.ixviria.R

class UpdateAppDialog: DialogFragment() {

    companion object {
        const val TAG = "UpdateAppDialog"
        fun newInstance(): UpdateAppDialog {
            return UpdateAppDialog()
        }
    }
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        // Uses the framework AlertDialog rather than the AppCompat one imported by the other
        // dialogs in this package.
        val builder = android.app.AlertDialog.Builder(context)
        builder.setTitle(R.string.app_update_title)
        builder.setMessage(R.string.app_update_body)
        builder.setPositiveButton(R.string.update_dialog,object: DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface, which: Int) {
                // The host activity's package name is the id that both store links point at.
                val pkg = requireActivity().packageName
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            (Uri.parse("market://details?id=$pkg"))
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            (Uri.parse("https://play.google.com/store/apps/details?id=$pkg"))
                        )
                    )
                }
                // Dismissal runs after either launch attempt.
                dismiss()
            }
        })
        builder.setNegativeButton(R.string.not_now,object :DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface, which: Int) {
                dismiss()
            }
        })
        return builder.create()
    }
}
