/*
 * Text watcher that passes each new search text to the vehicle search activity as a String; the
 * before and after callbacks do nothing.
 */
package app.ixviria.screens

import android.text.Editable
import android.text.TextWatcher
import za.co.lantetra.tawuniya.ui.SearchVehiclesActivity

class VehicleSearchWatcher(val activity: SearchVehiclesActivity): TextWatcher {
    override fun afterTextChanged(p0: Editable?) {}

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // A null sequence is skipped, so the activity never receives null.
        s?.let {
            activity.onEditTextTextChanged(it.toString())
        }
    }
}
