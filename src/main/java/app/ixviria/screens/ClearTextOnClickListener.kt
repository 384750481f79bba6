/*
 * Click handler that empties the given EditText whenever any view it is attached to is clicked.
 */
package app.ixviria.screens

import android.view.View
import android.widget.EditText

class ClearTextOnClickListener(val editText: EditText): View.OnClickListener {
    override fun onClick(v: View?) {
        editText.setText("")
    }
}
