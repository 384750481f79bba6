/*
 * Shows the result of a successful voucher claim. newInstance puts the claimed voucher into the
 * fragment's arguments in serialized form. onViewCreated then fills the messages, HTML
 * description, serial number, expiry date and icon from it. A bottom sheet lets the user send the
 * serial number to another app through ACTION_SEND or copy it to the clipboard. The confirm menu
 * item leaves the screen by asking the activity for the fragment tagged TabFragment.
 */
package com.talvario.ixviria.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.ClaimedVoucher
import com.talvario.ixviria.app.DwFragment
import com.talvario.ixviria.util.CommonUtils
import com.google.android.material.snackbar.Snackbar

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.SimpleDateFormat

class WalletSuccessFragment : DwFragment() {

    /**
     * Spells the month out, unlike the numeric format on the wallet list.
     */
    private val simpleDateFormat = SimpleDateFormat("dd MMMM yyyy")

    /**
     * Assigned in onViewCreated; the share and copy actions read it later, and they can only be
     * reached once the view exists.
     */
    lateinit var wallet: ClaimedVoucher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLayoutResId = R.layout.fragment_wallet_success
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_confirm, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_confirm) {
            mActivity.showFragment("TabFragment")
        }

        return true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setFragmentTitle(R.string.reward_voucher)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The key must match CLAIMED_VOUCHER. Without the argument, casting null to the non-null
        // ClaimedVoucher throws, so the fragment has to be built through newInstance.
        wallet = arguments?.getSerializable("CLAIMED_VOUCHER") as ClaimedVoucher

        view.findViewById<TextView>(R.id.success_message).text = getString(R.string.wallet_success_message, wallet.description)
        view.findViewById<TextView>(R.id.visit_text).text = getString(R.string.wallet_success_visit, wallet.description)

        val description = view.findViewById<TextView>(R.id.description)
        // Renders the value description as HTML, and the movement method makes any links in it
        // clickable.
        description.text = Html.fromHtml(wallet.valueDescription)
        description.movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<TextView>(R.id.id).text = "${wallet.serialNo}"
        // The date is placed into the expires string first, so replaceArabicDigits runs over the
        // whole sentence, not just the date.
        view.findViewById<TextView>(R.id.expireDate).text =
            CommonUtils.replaceArabicDigits(
                getString(R.string.expires, simpleDateFormat.format(wallet.expiryDate))
            )

        val icon = view.findViewById<ImageView>(R.id.icon)
        // Glide loads the image off the main thread and scales it to fit inside the view.
        Glide.with(requireContext()).load(wallet.imageUrl).fitCenter().into(icon)

        view.findViewById<TextView>(R.id.share_copy).setOnClickListener {
            openCopyShareDialog()
        }
    }
    private fun openCopyShareDialog() {
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(R.layout.dialog_share_copy)

        // findViewById on the dialog returns null if its layout lacks the view, and the safe call
        // then attaches no listener.
        dialog.findViewById<TextView>(R.id.share)?.setOnClickListener {
            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "${wallet.serialNo}")
                type = "text/plain"
            }
            // Starts the send intent directly, without wrapping it in a chooser.
            startActivity(shareIntent)
            dialog.cancel()
        }

        dialog.findViewById<TextView>(R.id.copy)?.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

            val clip = ClipData.newPlainText("Serial no", "${wallet.serialNo}")
            clipboard.setPrimaryClip(clip)
            // The snackbar is anchored to the fragment's own view, which the !! requires to still
            // exist when copy is tapped.
            Snackbar.make(
                view!!,
                R.string.vouche_code_copied,
                Snackbar.LENGTH_SHORT
            ).show()
            // Both actions close the sheet once they have run.
            dialog.cancel()
        }

        dialog.show()
    }

    companion object {
        const val CLAIMED_VOUCHER = "CLAIMED_VOUCHER"
        const val TAG = "WalletSuccessFragment"

        fun newInstance(claimedVoucher: ClaimedVoucher): WalletSuccessFragment {
            val args = Bundle()
            args.putSerializable(CLAIMED_VOUCHER, claimedVoucher)
            val fragment = WalletSuccessFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
