/*
 * Each Reward's own type value is the RecyclerView view type: onCreateViewHolder builds a
 * MonthViewHolder for MONTH, a TotalViewHolder for TOTAL and a RowViewHolder for every other
 * value, and onBindViewHolder casts the holder back by the same value. EARNED and EXPIRED rows
 * therefore share the item_history layout and differ only in their text and sign. Dates are
 * formatted by two SimpleDateFormat instances shared through the companion object.
 */
package com.talvario.ixviria.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.Reward
import com.talvario.ixviria.util.CommonUtils
import java.text.SimpleDateFormat

/**
 * Earning history list built by EarnedHistoryRewardsFragment. Each Reward's type picks its row:
 * MONTH is a month header, EARNED one earning period, TOTAL the month's total and EXPIRED the
 * points of that month that expired.
 */
class EarnedWalletAdapter(
    private val rewards: ArrayList<Reward>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = rewards.size

    /**
     * The value is passed through unchanged, so any type other than 0 or 2 inflates item_history.
     */
    override fun getItemViewType(position: Int) = rewards[position].type

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val reward = rewards[position]
        // A type not listed here, EARNED included, reaches the else branch.
        when (getItemViewType(position)) {
            MONTH -> {
                val monthHolder = holder as MonthViewHolder
                // Cleared first because a recycled holder may still show another month; with no
                // startDate the header stays empty.
                monthHolder.date.text = ""
                reward.startDate?.let {
                    monthHolder.date.text = CommonUtils.replaceArabicDigits(mmmmYyyy.format(it))
                }
            }
            TOTAL -> {
                val totalHolder = holder as TotalViewHolder
                // The total is shown bare, with neither a plus nor a minus sign.
                totalHolder.currency.text = "${reward.amount}"
                // A month without earning rows says so under its total.
                totalHolder.emptyMessage.setText(R.string.empty_rewards_message_text)
                totalHolder.emptyMessage.visibility = if (reward.isEmpty) View.VISIBLE else View.GONE
                // The divider follows the empty message, so both appear or neither does.
                totalHolder.divider.visibility = if (reward.isEmpty) View.VISIBLE else View.GONE
            }
            EXPIRED -> {
                val rowHolder = holder as RowViewHolder
                rowHolder.name.text = rowHolder.name.context.getString(R.string.summary_reward_message, reward.amount)
                // Description and date are set to GONE on both row branches and never made visible
                // by this adapter.
                rowHolder.description.visibility = View.GONE
                rowHolder.date.visibility = View.GONE
                // Expired points show as taken away, e.g. amount 20 displays "-20".
                rowHolder.currency.text = "-${reward.amount}"
            }
            else -> {
                val rowHolder = holder as RowViewHolder
                // The period the points were earned in, e.g. "01 March 2021 - 31 March 2021".
                val start = reward.startDate?.let { ddMMMMyyyy.format(it) } ?: ""
                val end = reward.endDate?.let { ddMMMMyyyy.format(it) } ?: ""
                // With no end date only the start shows, and with neither date the name is empty;
                // a start of 01 March 2021 and an end of 31 March 2021 give "01 March 2021 - 31
                // March 2021".
                rowHolder.name.text = CommonUtils.replaceArabicDigits(if (end.isEmpty()) start else "$start - $end")
                rowHolder.description.visibility = View.GONE
                rowHolder.date.visibility = View.GONE
                // Earned points show as added, so an amount of 20 displays "+20".
                rowHolder.currency.text = "+${reward.amount}"
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            MONTH -> MonthViewHolder(inflater.inflate(R.layout.item_month_currency, parent, false))
            TOTAL -> TotalViewHolder(inflater.inflate(R.layout.item_total_spent, parent, false))
            else -> RowViewHolder(inflater.inflate(R.layout.item_history, parent, false))
        }
    }

    class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes holder creation fail at once if the layout lacks one of these ids.
         */
        val name = itemView.findViewById<TextView>(R.id.reward_name)!!
        val description = itemView.findViewById<TextView>(R.id.reward_description)!!
        val date = itemView.findViewById<TextView>(R.id.date)!!
        val currency = itemView.findViewById<TextView>(R.id.currency)!!
    }

    class MonthViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // item_month_currency is a single TextView.
        val date = itemView as TextView
    }

    class TotalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val currency = itemView.findViewById<TextView>(R.id.currency)!!
        val emptyMessage = itemView.findViewById<TextView>(R.id.empty_message)!!
        val divider = itemView.findViewById<View>(R.id.empty_message_divider)!!
    }

    companion object {
        /**
         * Month names come from the default locale when the companion object is initialised,
         * giving for instance "March 2021" in English.
         */
        private val mmmmYyyy = SimpleDateFormat("MMMM yyyy")
        private val ddMMMMyyyy = SimpleDateFormat("dd MMMM yyyy")

        /**
         * These values must match Reward.type; EARNED is never matched by name and is handled by
         * the else branches.
         */
        const val MONTH = 0
        const val EARNED = 1
        const val TOTAL = 2
        const val EXPIRED = 3
    }
}
