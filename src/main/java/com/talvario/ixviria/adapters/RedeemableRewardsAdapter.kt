/*
 * Lists claimed vouchers that can still be redeemed. Each row shows a name, an HTML description,
 * an image loaded by Glide, an optional expiry date and an optional voucher code. Every row uses
 * the same layout. A tap on a row passes that row's voucher to the OpenRedeemableReward callback
 * given to the constructor.
 */
package com.talvario.ixviria.adapters

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.ClaimedVoucher
import com.talvario.ixviria.util.CommonUtils
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat

class RedeemableRewardsAdapter(
        private val openRedeemableReward: OpenRedeemableReward,
        private val wallets: ArrayList<ClaimedVoucher>
) : RecyclerView.Adapter<RedeemableRewardsAdapter.RedeemableRewardsViewHolder>() {

    /**
     * Each adapter instance keeps one formatter, which uses the default locale.
     */
    private val simpleDateFormat = SimpleDateFormat("dd MMMM yyyy")

    override fun getItemCount() = wallets.size

    override fun onBindViewHolder(holder: RedeemableRewardsViewHolder, position: Int) {
        with(holder) {
            val wallet = wallets[position]
            val context: Context = walletIcon.context
            name.text = wallet.description
            description.apply {
                text = Html.fromHtml(wallet.valueDescription)
                movementMethod = LinkMovementMethod.getInstance()
            }
            // Glide loads imageUrl into walletIcon, scaled with fitCenter, under the lifecycle of
            // the icon's context.
            Glide.with(context).load(wallet.imageUrl).fitCenter().into(walletIcon)
            // The text is cleared first, so with no expiryDate a recycled row shows no other voucher's
            // expiry.
            expiresDate.text = ""
            wallet.expiryDate?.let {
                expiresDate.text = CommonUtils.replaceArabicDigits(context.getString(R.string.expires, simpleDateFormat.format(it)))
            }
            // The voucher code is cleared in the same way, so a row with a null serialNo shows no
            // code from a recycled row.
            voucherCode.text = ""
            wallet.serialNo?.let {
                voucherCode.text = context.getString(R.string.voucher_code_, it)

            }

            // The listener is set on every bind and captures this bind's voucher, so after
            // recycling a tap reports the newly bound voucher.
            itemView.setOnClickListener { openRedeemableReward.openRedeemableReward(wallet) }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RedeemableRewardsViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_redeemable_reward, parent, false)
        return RedeemableRewardsViewHolder(view)
    }


    class RedeemableRewardsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.wallet_name)!!
        val description = itemView.findViewById<TextView>(R.id.wallet_description)!!
        val walletIcon = itemView.findViewById<ImageView>(R.id.wallet_icon)!!
        val voucherCode = itemView.findViewById<TextView>(R.id.voucher_code)!!
        val expiresDate = itemView.findViewById<TextView>(R.id.expires_date)!!
    }

    /**
     * The host implements this to open the voucher whose row was tapped.
     */
    interface OpenRedeemableReward {
        fun openRedeemableReward(voucher: ClaimedVoucher)
    }
}
