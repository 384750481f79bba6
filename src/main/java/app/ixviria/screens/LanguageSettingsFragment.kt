/*
 * Settings screen that wires the language row to open a picker dialog, shows the current language
 * with its matching icon, and restarts the app after a change by launching DwApp and finishing the
 * current activity.
 */
package app.ixviria.screens

import android.content.Intent
import android.view.View
import android.widget.TextView
import app.ui.trips.language.LanguagePickerDialogFragment
import com.talvario.ixviria.R
import com.talvario.ixviria.app.SettingsFragment
import com.talvario.ixviria.util.LanguageUtils
import za.co.lantetra.tawuniya.DwApp

class LanguageSettingsFragment : SettingsFragment() {
    override fun initLanguagePicker() {
        // The safe call skips the listener when the fragment has no view yet.
        view?.findViewById<TextView>(R.id.settingsChangeLanguageSpinner)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // display language picker
                    val languagePickerFragment = LanguagePickerDialogFragment()
                    // The picker is shown through the child fragment manager, so it belongs to
                    // this fragment.
                    languagePickerFragment.show(childFragmentManager, "language_picker")
                }
            })
      val languageTextView = view!!.findViewById<TextView>(R.id.language)
        // Only "en" shows English; every other language code, not just Arabic, shows the Arabic
        // label and icon.
        if (LanguageUtils.getCurrentLanguage(requireContext()) == "en") {
            languageTextView.setText(R.string.english)
            languageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_english, 0, 0, 0)
        } else {
            languageTextView.setText(R.string.arabic)
            languageTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_arabic, 0, 0, 0)
        }
    }

    /**
     * The new activity starts first and the current one is then finished.
     */
    override fun refreshActivity() {
        val intent = Intent(activity, DwApp::class.java)
        startActivity(intent)
        requireActivity().finish()

    }

    companion object {
        const val NONE = 0
    }
}
