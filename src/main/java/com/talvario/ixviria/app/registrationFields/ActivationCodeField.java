/*
 * Renders a text input for an activation code in the registration form's container and connects it
 * to the shared helper. inflateField must run first, because validation, emptiness, profile
 * filling and the custom check all read the trimmed text of et, which it creates. Each edit goes
 * to the helper as a text watcher, and losing focus reports this field and its trimmed value to
 * the helper. The custom validity rule and the did-fill check are handed to the inherited
 * registration fragment.
 */
package com.talvario.ixviria.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.RegistrationField;
import com.talvario.ixviria.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

public class ActivationCodeField extends RegistrationField {
    public EditText et;
    public ImageView iv;
    public Context context;
    public RegistrationHelper registrationHelper;

    public ActivationCodeField(String title, Context context, LinearLayout linearLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(title, linearLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public Boolean isValidCustom() {
        // The custom rule lives in the fragment, which gets the trimmed code.
        return registrationFragment.isCustomValidActivationCode(et.getText().toString().trim());
    }

    @Override
    public void inflateField() {
        displayHeader();

        // The row is inflated against linear so it gets that parent's layout params, but is not
        // attached yet; the next line adds it explicitly after the header from displayHeader.
        RelativeLayout newLayout = (RelativeLayout) inflater.inflate(R.layout.field_activation_code, linear, false);
        linear.addView(newLayout);

        et = newLayout.findViewById(R.id.activationCodeEditText);
        // The helper acts as a text watcher and is told of every keystroke in this field.
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // A false flag means focus has left the field, so the helper is notified only when
                // the user moves on.
                if (!b) {
                    registrationHelper.notifyFieldsOnFocusChanged(ActivationCodeField.this, et.getText().toString().trim());
                }
            }
        });
        // The image view keeps its layout default unless an icon was set on the field.
        if (icon != null) {
            iv = newLayout.findViewById(R.id.activationCodeImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = newLayout.findViewById(R.id.activationCodeLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public boolean isValid() {
        // Whitespace-only input trims to "" and so counts as invalid, for example "   " gives
        // false.
        return !et.getText().toString().trim().equals("");
    }

    @Override
    public boolean isEmpty() {
        // matches("") is true only for the empty string, so this is the exact negation of isValid.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when the inherited hide flag is set and the helper's profile already carries
        // an activation code.
        return hideWithFacebook && registrationHelper.p.activationCode != null;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void fillProfile(Profile p) {   // pre-populate from input EditText
        // Writes the trimmed text even when it is empty, so the profile gets "" rather than null.
        p.activationCode = et.getText().toString().trim();
    }

    @Override
    public void processFocusAutofill(RegistrationField firstRegistrationField, String autoFillValue) {

    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileActivationCode(p, et.getText().toString().trim());
    }
}
