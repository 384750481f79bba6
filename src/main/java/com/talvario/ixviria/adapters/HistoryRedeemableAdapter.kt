/*
 * Shows one list that mixes month headings, claimed-voucher history rows and a total-spent row.
 * Each ClaimedVoucher's type field decides which kind of row it becomes. getItemViewType hands
 * that type to onCreateViewHolder, which inflates the matching layout and holder, and
 * onBindViewHolder casts the holder back by the same type and fills it. The caller supplies the
 * items already in display order; the adapter does no grouping, sorting or totalling of its own.
 */
package com.talvario.ixviria.adapters

import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.ClaimedVoucher
import com.talvario.ixviria.util.CommonUtils
import java.text.SimpleDateFormat

class HistoryRedeemableAdapter(
    private val redeemableRewards: ArrayList<ClaimedVoucher>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = redeemableRewards.size

    /**
     * The model's type is used directly as the view type, so it is expected to be DATE, HISTORY or
     * TOTAL_SPENT; any other value gets the history layout from onCreateViewHolder but is left
     * unfilled here.
     */
    override fun getItemViewType(position: Int) = redeemableRewards[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        val wallet = redeemableRewards[position]
        when (type) {
            DATE -> {
                // This cast holds because onCreateViewHolder built a MonthViewHolder for the same
                // DATE view type.
                val dateHolder = holder as MonthViewHolder
                // A null dateClaimed leaves the text empty, so a recycled row shows no
                // previous item's date.
                dateHolder.date.text = ""
                wallet.dateClaimed?.let {
                    // Formatted as full month name and four-digit year in the default locale, then
                    // passed through CommonUtils.replaceArabicDigits before display.
                    dateHolder.date.text = CommonUtils.replaceArabicDigits(mmmmYyyy.format(it))
                }
            }
            HISTORY -> {
                val historyHolder = holder as HistoryViewHolder
                historyHolder.name.text = wallet.description
                historyHolder.date.text = ""
                wallet.dateClaimed?.let {
                    // The day-month-year date is placed into the R.string.purchased template, and
                    // the whole string then goes through replaceArabicDigits.
                    historyHolder.date.text = CommonUtils.replaceArabicDigits(historyHolder.date.context.getString(R.string.purchased, ddMMMMyyyy.format(it)))
                }
                historyHolder.description.apply {
                    // valueDescription is parsed as HTML, and LinkMovementMethod makes any links
                    // inside it tappable.
                    text = Html.fromHtml(wallet.valueDescription)
                    movementMethod = LinkMovementMethod.getInstance()
                }
                // The amount is shown with a leading minus, so an amount of 50 reads "-50".
                historyHolder.currency.text = "-${wallet.amount}"
            }
            TOTAL_SPENT -> {
                val totalViewHolder = holder as TotalViewHolder
                totalViewHolder.currency.text = "${wallet.amount}"

                // The empty message and its divider share one condition, so they always appear or
                // hide together.
                totalViewHolder.emptyMessage.visibility = if (wallet.isEmpty) View.VISIBLE else View.GONE
                totalViewHolder.divider.visibility = if (wallet.isEmpty) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            DATE -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_month_currency, parent, false)
                MonthViewHolder(view)
            }
            TOTAL_SPENT -> {
                val totalView = LayoutInflater.from(parent.context).inflate(R.layout.item_total_spent, parent, false)
                TotalViewHolder(totalView)
            }
            else -> {
                val historyView = LayoutInflater.from(parent.context).inflate(R.layout.item_history, parent, false)
                HistoryViewHolder(historyView)
            }
        }
    }

    class HistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.reward_name)!!
        val description = itemView.findViewById<TextView>(R.id.reward_description)!!
        val date = itemView.findViewById<TextView>(R.id.date)!!
        val currency: TextView = itemView.findViewById(R.id.currency)!!

    }

    class MonthViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The month layout's root view must itself be a TextView, or this cast throws when the
         * holder is created.
         */
        val date = itemView as TextView
    }


    class TotalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val currency: TextView = itemView.findViewById(R.id.currency)
        val emptyMessage = itemView.findViewById<TextView>(R.id.empty_message)!!
        val divider = itemView.findViewById<View>(R.id.empty_message_divider)!!
    }

    companion object {
        /**
         * Both formatters belong to the companion object, so all adapter instances share them, and
         * they use the default locale.
         */
        private val mmmmYyyy = SimpleDateFormat("MMMM yyyy")
        private val ddMMMMyyyy = SimpleDateFormat("dd MMMM yyyy")

        /**
         * These values are matched against ClaimedVoucher.type in both getItemViewType and
         * onCreateViewHolder.
         */
        const val DATE = 0
        const val HISTORY = 1
        const val TOTAL_SPENT = 2
    }
}
