/*
 * Renders a text input for an enrollment code in the registration form and connects it to the
 * shared helper. inflateField must run first, because it creates et, which the validity,
 * emptiness, profile, custom and did-fill methods all read. Each edit goes to the helper as a text
 * watcher, and losing focus reports this field and its trimmed value. The custom rule is the
 * fragment's token check on the trimmed code, and the did-fill decision is also left to the
 * fragment.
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

public class EnrollmentCodeField extends RegistrationField {
    public EditText et;
    public ImageView iv;
    public Context context;
    public RegistrationHelper registrationHelper;

    public EnrollmentCodeField(String title, Context context, LinearLayout linearLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(title, linearLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public Boolean isValidCustom() {
        // The trimmed code is passed to the fragment's registration-token check.
        return registrationFragment.isCustomValidRegToken(et.getText().toString().trim());
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout newLayout = (RelativeLayout) inflater.inflate(R.layout.field_enrollment_code, linear, false);
        // The row is inflated against linear for its layout params and then added, so it sits
        // between the header and the footer.
        linear.addView(newLayout);

        et = newLayout.findViewById(R.id.registerEnrollmentCodeEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // A false flag means focus was lost. Only then does the helper get the field and
                // its trimmed code.
                if (!b) {
                    registrationHelper.notifyFieldsOnFocusChanged(EnrollmentCodeField.this, et.getText().toString().trim());
                }
            }
        });

        // The image view keeps its layout default unless an icon is set.
        if (icon != null) {
            iv = newLayout.findViewById(R.id.registerEnrollmentCodeImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = newLayout.findViewById(R.id.registerEnrollmentCodeLine);
        // The separator above is shown only when the inherited flag is set.
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public boolean isValid() {
        return !et.getText().toString().equals("");
    }

    @Override
    public boolean isEmpty() {
        // matches("") is true only for the empty string after trimming.
        return et.getText().toString().trim().matches("");
    }


    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when the inherited hide flag is set and the helper's profile already holds
        // an enrollment code.
        return hideWithFacebook && registrationHelper.p.enrollmentCode != null;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void fillProfile(Profile p) {   // pre-populate from input EditText
        // Writes the trimmed text, possibly "", never null.
        p.enrollmentCode = et.getText().toString().trim();
    }

    @Override
    public void processFocusAutofill(RegistrationField firstRegistrationField, String autoFillValue) {

    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileEnrollmentCode(p, et.getText().toString().trim());
    }
}
