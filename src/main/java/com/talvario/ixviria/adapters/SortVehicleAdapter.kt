/*
 * Shows a checklist of SortItem entries, each wrapping either a VehicleFilter or a Vehicle.
 * Assigning vehicles redraws the whole list. Tapping a row flips its checkbox and reports the item
 * and its new state to listener. The adapter does not write that state back into the SortItem, so
 * a later rebind shows sortItem.isChecked again unless the listener updates it.
 */
package com.talvario.ixviria.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.api.model.Vehicle
import com.talvario.ixviria.api.model.VehicleFilter
import com.talvario.ixviria.ui.SortVehiclesFragment

class SortVehicleAdapter : RecyclerView.Adapter<SortVehicleAdapter.SortVehicleViewHolder>() {

    var listener: ICheckedListener? = null

    /**
     * Any assignment, including null, triggers a full redraw; null gives zero rows.
     */
    var vehicles: List<SortVehiclesFragment.SortItem>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount(): Int {
        return vehicles?.size ?: 0
    }

    override fun onBindViewHolder(holder: SortVehicleViewHolder, position: Int) {
        vehicles?.let { items ->
            val sortItem = items[position]
            holder.checkbox.isChecked = sortItem.isChecked
            // A VehicleFilter or Vehicle shows its name; any other wrapped object falls back to
            // toString().
            holder.title.text = when (val item = sortItem.item) {
                is VehicleFilter -> item.name
                is Vehicle -> item.name
                else -> item.toString()
            }
            // Filters get the user icon and every other item gets the car icon.
            holder.icon.setImageResource(if (sortItem.item is VehicleFilter) R.drawable.search_vehicle_user else R.drawable.search_vehicle_car)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortVehicleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_vehicle_sort, parent, false)
        return SortVehicleViewHolder(view)
    }

    interface ICheckedListener {
        fun checked(sortItem: SortVehiclesFragment.SortItem?, isChecked: Boolean)
    }

    /**
     * Declared inner so the click handler can reach the adapter's listener and vehicles.
     */
    inner class SortVehicleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<ImageView>(R.id.search_icon)!!
        val title = itemView.findViewById<TextView>(R.id.search_title)!!
        val checkbox = itemView.findViewById<CheckBox>(R.id.search_checkbox)!!

        init {
            itemView.setOnClickListener {
                // Taps that arrive while the row has no adapter position, such as during removal
                // or before layout, are ignored.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                checkbox.isChecked = !checkbox.isChecked
                // The checkbox is flipped first, so the listener receives the new state; the item
                // is null if vehicles is null.
                listener?.checked(vehicles?.get(adapterPosition), checkbox.isChecked)
            }
        }
    }

}
