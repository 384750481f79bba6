package com.talvario.ixviria.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvario.ixviria.app.RegistrationField;
import com.talvario.ixviria.app.RegistrationHelper;

/**
 * What the primary and secondary name rows share: one EditText in the field_name layout, valid
 * once it holds non-blank text. Each row says which profile name it fills.
 */
public abstract class NameField extends RegistrationField {
    public EditText et;
    public ImageView iv;
    public Context context;
    public RegistrationHelper registrationHelper;

    public NameField(String id, Context c, LinearLayout linear, LayoutInflater inflater, RegistrationHelper rh) {
        super(id, linear, inflater, rh);
        this.context = c;
        this.registrationHelper = rh;
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public boolean isValid() {
        return !isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void processFocusAutofill(RegistrationField gainField, String gainValue) {

    }
}
