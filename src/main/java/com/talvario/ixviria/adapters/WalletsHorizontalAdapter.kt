/*
 * Shows a row of logo images, one per URL string, each loaded by Glide straight into an item view
 * that is itself an ImageView.
 */
package com.talvario.ixviria.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.bumptech.glide.Glide

class WalletsHorizontalAdapter(
        private val logos: ArrayList<String>
) : RecyclerView.Adapter<WalletsHorizontalAdapter.LogoViewHolder>() {

    override fun getItemCount() = logos.size

    override fun onBindViewHolder(holder: LogoViewHolder, position: Int) {
        with(holder) {
            val logo = logos[position]
            val logoContext: Context = this.logo.context
            // asDrawable makes the request decode to a Drawable; into then starts the load and
            // replaces any earlier request on the same recycled view.
            val request = Glide.with(logoContext).asDrawable()
            // set the model on the request directly, then load into the view
            request.load(logo)
            request.into(this.logo)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wallet_logo, parent, false)
        return LogoViewHolder(view)
    }

    class LogoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The logo layout's root must be an ImageView, or this cast throws when the holder is
         * created.
         */
        val logo = itemView as ImageView
    }
}
