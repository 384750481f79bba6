/*
 * Asks the user to confirm a voucher purchase and passes the confirmed voucher to the
 * ConfirmVoucher callback held in confirmVoucher. The voucher travels in the arguments bundle from
 * newInstance; the callback does not, so the caller sets it on the instance.
 */
package com.talvario.ixviria.dialog

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.Voucher

class WalletConfirmDialog : DialogFragment() {
    /**
     * Null until assigned; while null, confirming just closes the dialog. A dialog recreated by
     * the system starts with it null again.
     */
    var confirmVoucher: ConfirmVoucher? = null

    companion object {
        const val VOUCHER = "VOUCHER"
        const val TAG = "WalletConfirmDialog"

        fun newInstance(voucher: Voucher): WalletConfirmDialog {
            val args = Bundle()
            args.putSerializable(VOUCHER, voucher)
            return  WalletConfirmDialog().apply {
                arguments = args
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val voucher = arguments?.getSerializable(VOUCHER) as Voucher
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.putchase_reward))
        val message = getString(R.string.wallet_dialog_message, voucher.amount)
        builder.setMessage(message)
        builder.setPositiveButton(R.string.confirm) { _, _ ->
            confirmVoucher?.confirmVoucher(voucher)
            dismiss()
        }
        builder.setNegativeButton(R.string.cancel) { _, _ -> dismiss()}
        return builder.create()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing it drops the reference to the listener once the fragment is destroyed.
        confirmVoucher = null
    }
    interface ConfirmVoucher {
        fun confirmVoucher(voucher: Voucher)
    }
}
