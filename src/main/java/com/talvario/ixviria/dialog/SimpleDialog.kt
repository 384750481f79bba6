/*
 * Builds a generic alert from a serializable SimpleDialogModel that newInstance passes through the
 * arguments bundle. Each of title, message and the two buttons is added only when the model's
 * field is non-null, and both buttons simply close the dialog without reporting which one was
 * pressed.
 */
package com.talvario.ixviria.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.talvario.ixviria.util.SimpleDialogModel

class SimpleDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The cast fails if the fragment was not created by newInstance, since a missing bundle or
        // entry gives null.
        val simpleDialogModel = arguments?.getSerializable(SIMPLE_DIALOG_MODEL) as SimpleDialogModel

        // With false, back press cannot close the dialog; if the model also has no buttons,
        // nothing can.
        isCancelable = simpleDialogModel.cancelable

        val builder = AlertDialog.Builder(requireActivity())

        val title = simpleDialogModel.title
        if (title != null) {
            builder.setTitle(title)
        }
        val message = simpleDialogModel.message
        if (message != null) {
            builder.setMessage(message)
        }
        val positiveButton = simpleDialogModel.positiveButton
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, DialogInterface.OnClickListener { _, _ ->
                dismiss()
            })
        }
        val negativeButton = simpleDialogModel.negativeButton
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, DialogInterface.OnClickListener { _, _ ->
                dismiss()
            })
        }
        return builder.create()
    }

    companion object {
        const val TAG = "SimpleDialog"
        const val SIMPLE_DIALOG_MODEL = "SIMPLE_DIALOG_MODEL"

        fun newInstance(simpleDialogModel: SimpleDialogModel): SimpleDialog {
            val args = Bundle().apply {
                putSerializable(SIMPLE_DIALOG_MODEL, simpleDialogModel)
            }
            return SimpleDialog().apply {
                arguments = args
            }
        }
    }
}
