package com.talvario.ixviria.app;

import android.text.Editable;
import android.text.TextWatcher;

import com.talvario.sdk.types.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Ties the registration form's fields together: it holds the profile being registered (p), lets a
 * field that loses focus offer its text to the others, and re-checks the form whenever a field's
 * text changes (each field adds it as its TextWatcher).
 */
public class RegistrationHelper implements TextWatcher {
    public final RegistrationFragment registrationFragment;
    public final Profile p;
    public final List<RegistrationField> fields = new ArrayList<>();

    public RegistrationHelper(RegistrationFragment registrationFragment, Profile profile) {
        this.registrationFragment = registrationFragment;
        this.p = profile;
    }

    /** Every other field may fill itself from the text the user just left. */
    public void notifyFieldsOnFocusChanged(RegistrationField sentField, String sentFieldText) {
        for (RegistrationField field : fields) {
            if (field != sentField) {
                field.processFocusAutofill(sentField, sentFieldText);
            }
        }
    }

    /** The form is complete when every field is valid, or empty and optional. */
    public boolean isFormValid() {
        for (RegistrationField field : fields) {
            boolean valid = field.isEmpty() ? field.isOptional() : field.isValid();
            Boolean customValid = field.isValidCustom();
            if (!valid || (customValid != null && !customValid)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        registrationFragment.updateContinueButton();
    }
}
