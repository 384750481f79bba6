/*
 * Shows a list of Benefit entries, each row with a title, an icon and a separator line that is
 * hidden on the last row. addBenefits replaces the whole list and triggers a full rebind.
 * onCreateViewHolder inflates item_benefit rows, and onBindViewHolder hands each entry to its
 * holder along with whether it is the last one.
 */
package com.talvario.ixviria.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talvario.ixviria.R

class BenefitsAdapter : RecyclerView.Adapter<BenefitsAdapter.BenefitViewHolder>() {

    class Benefit(var name: String, var icon: Int)

    private val benefits: ArrayList<Benefit> = ArrayList()

    /**
     * Replaces rather than appends: the elements are copied into the adapter's own list, so later
     * edits to the caller's list show only after another call.
     */
    fun addBenefits(benefits: ArrayList<Benefit>) {
        this.benefits.clear()
        this.benefits.addAll(benefits)

        notifyDataSetChanged()
    }

    override fun getItemCount() = this.benefits.size

    override fun onBindViewHolder(holder: BenefitViewHolder, position: Int) {
        // Example: with three benefits, only position 2 gets isLast true, so only that row loses
        // its separator.
        holder.bind(benefits[position], position == (benefits.size - 1))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BenefitViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_benefit, parent, false)

        return BenefitViewHolder(itemView)
    }

    inner class BenefitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameView: TextView = itemView.findViewById(R.id.benefitTitle)
        private val imageView: ImageView = itemView.findViewById(R.id.benefitIcon)
        private val lineView: View = itemView.findViewById(R.id.benefitLine)

        fun bind(benefit: Benefit, isLast: Boolean) {
            nameView.text = benefit.name
            imageView.setImageResource(benefit.icon)
            // Both branches are set because holders are recycled: a holder that once showed the
            // last row would otherwise keep GONE. GONE also frees the line's space, where
            // INVISIBLE would not.
            lineView.visibility = if (isLast) View.GONE else View.VISIBLE
        }
    }
}
