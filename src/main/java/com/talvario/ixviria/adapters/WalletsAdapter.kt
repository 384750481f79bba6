/*
 * Shows a single-choice list of vouchers, each with a radio button. The selection lives in each
 * Voucher's isChecked flag, and getSelectedWallet reads it back. Tapping a radio button calls
 * changeSelector, which unchecks the previously checked voucher and updates the tapped one, then
 * notifies both rows so they rebind from the model. Vouchers that are not selectable appear
 * dimmed, with the radio button hidden and the amount disabled.
 */
package com.talvario.ixviria.adapters

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.Voucher
import com.bumptech.glide.Glide

class WalletsAdapter(
        private val vouchers: ArrayList<Voucher>
) : RecyclerView.Adapter<WalletsAdapter.WalletViewHolder>() {

    override fun getItemCount() = vouchers.size

    /**
     * Returns the first checked voucher in list order, or null when none is checked or the list is
     * empty.
     */
    fun getSelectedWallet(): Voucher? {
        for (i in 0 until vouchers.size) {
            val voucher = vouchers[i]
            if (voucher.isChecked) {
                return voucher
            }
        }
        return null
    }

    override fun onBindViewHolder(holder: WalletViewHolder, position: Int) {
        val voucher = vouchers[position]
        with(holder) {
            val description1 = voucher.description
            // A null description or valueDescription clears the recycled row's previous text.
            name.text = ""
            description1?.let {
                name.text = it
            }

            val valueDescription1 = voucher.valueDescription
            description.text = ""
            valueDescription1?.let {
                description.text = Html.fromHtml(it)
                description.movementMethod = LinkMovementMethod.getInstance()
            }

            currency.text = "${voucher.amount}"

            walletRadioButton.isChecked = voucher.isChecked
            // The position is captured at bind time, while voucher.isChecked is read when the tap
            // happens.
            walletRadioButton.setOnClickListener {
                changeSelector(voucher.isChecked, position)
            }

            val iconContext: Context = walletIcon.context
            Glide.with(iconContext).load(voucher.imageUrl).fitCenter().into(walletIcon)

            currency.isEnabled = voucher.selectable

            // INVISIBLE rather than GONE keeps the button's space, so selectable and
            // non-selectable rows line up.
            walletRadioButton.visibility = if (voucher.selectable) View.VISIBLE else View.INVISIBLE


            val resources = currency.resources
            // Both branches set the colour and the alpha, so a recycled row never keeps a dimmed
            // or highlighted look from another voucher.
            if (voucher.selectable) {
                currency.setTextColor(resources.getColor(R.color.main_color))
                itemView.alpha = 1f
            } else {
                currency.setTextColor(resources.getColor(R.color.subheading))
                itemView.alpha = 0.5f
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WalletViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wallet, parent, false)
        return WalletViewHolder(view)
    }

    /**
     * Example: voucher 0 is checked and voucher 2 is tapped while unchecked. The loop unchecks 0
     * and notifies it, then 2 becomes checked. Tapping 2 again skips the loop and unchecks it,
     * leaving nothing selected. The loop stops at the first checked voucher, which assumes at most
     * one is checked.
     */
    private fun changeSelector(selected: Boolean, position: Int) {
        if (!selected) {
            for (i in 0 until vouchers.size) {
                val voucher = vouchers[i]
                if (voucher.isChecked) {
                    voucher.isChecked = false
                    notifyItemChanged(i)
                    break
                }
            }
        }

        // The tapped voucher's flag is inverted and its row rebound, which redraws the radio
        // button from the model.
        vouchers[position].isChecked = !selected
        notifyItemChanged(position)
    }

    class WalletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.wallet_name)!!
        val description = itemView.findViewById<TextView>(R.id.wallet_description)!!
        val walletRadioButton = itemView.findViewById<RadioButton>(R.id.wallet_radio)!!
        val currency = itemView.findViewById<TextView>(R.id.wallet_currency)!!
        val walletIcon = itemView.findViewById<ImageView>(R.id.wallet_icon)!!
    }
}
