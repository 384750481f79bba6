/*
 * Focus listener for the activation code field that reports the field and its trimmed text to the
 * registration helper once the field loses focus.
 */
package app.listeners.registration;

import android.view.View;

import com.talvario.ixviria.app.registrationFields.ActivationCodeField;

public final class ActivationCodeFocusListener implements View.OnFocusChangeListener {

    public final ActivationCodeField codeField;

    public ActivationCodeFocusListener(final ActivationCodeField codeField) {
        this.codeField = codeField;
    }

    @Override
    public final void onFocusChange(final View v, final boolean hasFocus) {
        // Gaining focus does nothing; trim drops surrounding spaces, so "  ab1 " is reported as
        // "ab1".
        if (!hasFocus) {
            codeField.registrationHelper.notifyFieldsOnFocusChanged(
                    codeField, codeField.et.getText().toString().trim());
        }
    }
}
