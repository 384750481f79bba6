/*
 * Lists template name strings and reports a tapped name through FakeTemplateCallback. addNames
 * swaps in a whole new list and rebinds every row. Each holder registers its click listener once,
 * when it is created, and reads the name at its current adapter position when the click happens,
 * so a recycled holder reports the row it shows now.
 */
package com.talvario.ixviria.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talvario.ixviria.R

class FakeTemplatesAdapter(private val fakeTemplateCallback: FakeTemplateCallback) : RecyclerView.Adapter<FakeTemplatesAdapter.TemplateViewHolder>() {

    interface FakeTemplateCallback {
        fun onFakeTemplateClicked(template: String)
    }

    private val names: ArrayList<String> = ArrayList()

    /**
     * Clears before adding, so each call fully replaces the earlier names.
     */
    fun addNames(templates: ArrayList<String>) {
        this.names.clear()
        this.names.addAll(templates)

        notifyDataSetChanged()
    }

    override fun getItemCount() = this.names.size

    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        holder.bind(names[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_fake_template, parent, false)

        return TemplateViewHolder(itemView)
    }

    inner class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val templateName: TextView = itemView.findViewById(R.id.templateView)

        init {
            // NO_POSITION comes while a row is being removed or not yet laid out; indexing names
            // with it (-1) would throw.
            itemView.setOnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) fakeTemplateCallback.onFakeTemplateClicked(names[adapterPosition]) }
        }

        fun bind(template: String) {
            templateName.text = template
        }
    }
}
