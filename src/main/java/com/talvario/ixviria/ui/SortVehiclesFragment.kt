/*
 * Lets the user search a list of vehicles and vehicle filters, tick entries, and save the ticked
 * names as the stored vehicle selection. The list arrives serialized in the fragment arguments,
 * and onViewCreated reads it into sortList. Each change in the toolbar search view runs search,
 * which copies the matching entries into sortedList and gives them to the adapter. The adapter
 * reports ticks through checked, which updates the same entries in sortList, so ticks made under
 * earlier queries are kept. The apply button writes the ticked names to preferences under
 * "vehicle_type" and goes back.
 */
package com.talvario.ixviria.ui

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.talvario.ixviria.R
import com.talvario.ixviria.adapters.SortVehicleAdapter
import com.talvario.ixviria.api.model.Vehicle
import com.talvario.ixviria.api.model.VehicleFilter
import com.talvario.ixviria.app.AppPrefs
import com.talvario.ixviria.app.DwApp
import com.talvario.ixviria.app.DwFragment
import java.io.Serializable

class SortVehiclesFragment : DwFragment(), SortVehicleAdapter.ICheckedListener {

    companion object {
        /**
         * The list is stored as a Serializable under SORT_ARRAY, and onViewCreated reads it back
         * with the same key.
         */
        fun newInstance(vehicles: ArrayList<SortItem>): SortVehiclesFragment {
            val args = Bundle()
            args.putSerializable(SORT_ARRAY, vehicles)
            val f = SortVehiclesFragment()
            f.arguments = args
            return f
        }

        const val TAG = "SortVehiclesFragment"
        const val SORT_ARRAY = "SORT_ARRAY"
    }

    private lateinit var sortVehicleAdapter: SortVehicleAdapter
    private lateinit var sortRV: RecyclerView
    private lateinit var applyFilter: TextView
    private lateinit var emptyLayout: View
    private lateinit var emptySortTitle: TextView
    private lateinit var emptySortMessage: TextView
    private var searchView: SearchView? = null

    /**
     * Holds the full list from the arguments and stays null if no arguments were set; ticks are
     * kept on these entries.
     */
    private var sortList: ArrayList<SortItem>? = null
    /**
     * Holds the entries that match the current query and is rebuilt on every non-empty search.
     */
    private lateinit var sortedList: ArrayList<SortItem>


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLayoutResId = R.layout.fragment_sort_vehicles
        mTitleResId = R.string.search
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.search, menu)
        val searchItem = menu.findItem(R.id.action_search)
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = searchItem.actionView as SearchView?

        if (searchView != null) {
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(activity
                ?.componentName))
            searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

                override fun onQueryTextSubmit(query: String): Boolean {
                    // Returning false leaves submit to the search view's default handling, since
                    // filtering already happens as the text changes.
                    return false
                }

                // Reruns the filter on the full text at each change, so the list follows the query
                // as it is typed.
                override fun onQueryTextChange(newText: String): Boolean {
                    search(newText)
                    return true
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        emptyLayout = v!!.findViewById(R.id.empty_layout)
        sortRV = v.findViewById(R.id.sortRV)
        applyFilter = v.findViewById(R.id.apply_filter)
        emptySortMessage = v.findViewById(R.id.empty_sort_message)
        emptySortTitle = v.findViewById(R.id.empty_sort_title)
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (searchView != null) {
            // Detaches the query listener so that search is not called on view fields after the
            // view has gone.
            searchView!!.setOnQueryTextListener(null)
        }
        if(activity is DwApp) {
            // Replace the toolbar listener so the activity no longer holds this fragment.
            (activity as DwApp).setToolbarClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                }
            })
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sortVehicleAdapter = SortVehicleAdapter()
        sortVehicleAdapter.listener = this
        sortRV.adapter = sortVehicleAdapter

        arguments?.let {
            sortList = it.getSerializable(SORT_ARRAY) as ArrayList<SortItem>
        }
        // Saves the ticked selection first and then navigates back, so the stored value is written
        // before the fragment leaves.
        applyFilter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                saveResults()
                mActivity.onBackPressed()
            }
        })
        // A tap on the toolbar expands and focuses the search view, so the user can start typing a
        // query.
        if(activity is DwApp) {
            (activity as DwApp).setToolbarClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    if(searchView!=null) {
                        searchView!!.setFocusable(true)
                        searchView!!.requestFocus()
                        searchView!!.setIconified(false)
                    }
                }
            })
        }

    }

    private fun getSavedVehicleName(): String? {
        return AppPrefs.get().getString("vehicle_type", getString(R.string.tripListAllVehicles))
    }

    /**
     * Builds one string from every ticked entry in sortList, not just the visible matches, with
     * each part ending in ";". For example, a ticked Vehicle "A" and a ticked VehicleFilter "F"
     * holding vehicles x and y give "A;F;x;y;", using each object's toString(). If nothing is
     * ticked, an empty string is saved.
     */
    private fun saveResults() {
        var vehicleName = ""
        if(sortList!=null) {
            for (sortItem in sortList!!) {
                if(sortItem.isChecked) {
                    if (sortItem.item is Vehicle) {
                        vehicleName = "$vehicleName${sortItem.item.toString()};"
                    } else if (sortItem.item is VehicleFilter) {
                        vehicleName = "$vehicleName${sortItem.item.toString()};"
                        val vehicles = (sortItem.item as VehicleFilter).vehicles
                        if (vehicles!=null && vehicles.isNotEmpty()) {
                            for (vehicle in vehicles) {
                                vehicleName = "$vehicleName$vehicle;"
                            }
                        }
                    }
                }
            }
        }
        setSavedVehicleName(vehicleName)
    }

    /**
     * Matches case-insensitively on a substring of the entry's name. Entries with a null name, or
     * items that are neither Vehicle nor VehicleFilter, never match. A null or empty query shows
     * the search prompt and hides the list without changing the adapter.
     */
    private fun search(query: String?) {
        if(query.isNullOrEmpty()) {
            emptyLayout.visibility = View.VISIBLE
            sortRV.visibility = View.GONE
            emptySortTitle.text = getString(R.string.search_for_a_filter_item)
            emptySortMessage.text = getString(R.string.sort_filter_message)
        } else {
            sortedList = ArrayList()
            if (sortList != null) {
                for (sortItem in sortList.orEmpty()) {
                    if (sortItem.item is VehicleFilter) {
                        val name = (sortItem.item as VehicleFilter).name
                        if (name != null && name.toLowerCase().contains(query.toLowerCase())) {
                            sortedList.add(sortItem)
                        }
                    } else if (sortItem.item is Vehicle) {
                        val name = (sortItem.item as Vehicle).name
                        if (name != null && name.toLowerCase().contains(query.toLowerCase())) {
                            sortedList.add(sortItem)
                        }
                    }
                }
            }
            if(sortedList.isEmpty()) {
                emptyLayout.visibility = View.VISIBLE
                sortRV.visibility = View.GONE
                emptySortTitle.text = getString(R.string.no_result)
                emptySortMessage.text = getString(R.string.no_result_message)
            } else {
                emptyLayout.visibility = View.GONE
                sortRV.visibility = View.VISIBLE
                // The adapter gets the same SortItem objects held in sortList, so a tick made in
                // the list changes the shared entry.
                sortVehicleAdapter.vehicles = sortedList
            }
        }
    }

    /**
     * Shows the apply button only when at least one entry in the current matches is ticked.
     */
    private fun setConfirmButton() {
        var visible = false
        if(sortedList!=null && !sortedList.isEmpty()) {
            for (sortItem in sortedList) {
                if(sortItem.isChecked) {
                    visible = true
                    break
                }
            }
        }
        if(visible)  applyFilter.visibility = View.VISIBLE else applyFilter.visibility = View.GONE
    }

    private fun setSavedVehicleName(s: String) {
        AppPrefs.get().edit().putString("vehicle_type", s).apply()
    }

    /**
     * Matching uses data-class equality, which compares both isChecked and item, and every equal
     * entry in sortList is updated. The apply button is then shown after any change, including an
     * untick.
     */
    override fun checked(item: SortItem?, isChecked: Boolean) {
        if(sortList!=null) {
            for (sortItem in sortList!!) {
                if (sortItem == item) {
                    sortItem.isChecked = isChecked
                }
            }
        }
        applyFilter.visibility = View.VISIBLE
    }


    /**
     * Serializable so that the list can travel in the argument Bundle. isChecked is changed in
     * place, and item is read as a Vehicle or a VehicleFilter; other types are ignored by search
     * and saveResults.
     */
    data class SortItem(var isChecked: Boolean, val item: Any) : Serializable
}
