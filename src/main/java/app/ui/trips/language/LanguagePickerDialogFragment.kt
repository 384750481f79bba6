/*
 * Shows a dialog where the user picks English or Arabic with the current language preselected. On
 * OK with a changed choice, it stores the new language, relaunches DwApp and finishes the current
 * activity. Cancel only dismisses the dialog.
 */
package app.ui.trips.language

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.fragment.app.DialogFragment

import com.talvario.ixviria.R
import com.talvario.ixviria.util.LanguageUtils

import za.co.lantetra.tawuniya.DwApp

class LanguagePickerDialogFragment : DialogFragment() {
    /**
     * Stays -1 when the current language is neither "en" nor "ar", and then no radio button is
     * preselected.
     */
    private var selectedLanguageId = -1
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)

        val currentTag = LanguageUtils.getCurrentLanguage(context)

        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_language_picker, null)
        val languages = view.findViewById<RadioGroup>(R.id.languages)

        when (currentTag) {
            "en" -> {
                selectedLanguageId = R.id.english
            }
            "ar" -> {
                selectedLanguageId = R.id.arabic
            }
        }

        if (selectedLanguageId >= 0) {
            languages.check(selectedLanguageId)
        }

        builder.setView(view)
            .setTitle(R.string.change_language)
            .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    val currentCheckedId = languages.checkedRadioButtonId
                    // A restart happens only when the choice differs. For example, if the current
                    // language is "en" and Arabic is checked, "ar" is saved and the app restarts.
                    // If the language was unknown (-1) and nothing was checked, the checked id is
                    // also -1, so nothing changes.
                    if (selectedLanguageId != currentCheckedId) {
                        if (currentCheckedId == R.id.english)
                            LanguageUtils.setLanguage(requireContext(), "en")
                        else if (currentCheckedId == R.id.arabic)
                            LanguageUtils.setLanguage(requireContext(), "ar")

                        // Relaunching DwApp and finishing this activity rebuilds the screens after
                        // the language is stored.
                        startActivity(Intent(requireActivity(), DwApp::class.java))
                        requireActivity().finish()
                    }

                    dismiss()
                }
            })
            .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    dismiss()
                }
            })

        return builder.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return super.onCreateView(inflater, container, savedInstanceState)
    }
}
