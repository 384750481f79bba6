/*
 * Renders a text input for a driver license in the registration form and connects it to the shared
 * helper. inflateField builds the header, the inflated row and the footer, and creates et, which
 * the validity, emptiness, profile and did-fill methods all read as trimmed text, so it must run
 * first. Every edit goes to the helper as a text watcher, and losing focus reports this field and
 * its trimmed value to the helper. Validity here only means non-empty, and the did-fill check is
 * handed to the inherited registration fragment.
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

public class DriverLicenseField extends RegistrationField {
    public EditText et;
    public ImageView iv;
    public Context context;
    public RegistrationHelper registrationHelper;

    public DriverLicenseField(String title, Context context, LinearLayout linearLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(title, linearLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public Boolean isValidCustom() {
        // Returns null instead of a verdict, so this field adds no custom rule of its own.
        return null;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout newLayout = (RelativeLayout) inflater.inflate(R.layout.field_driver_license, linear, false);
        // The row is inflated with linear's layout params but added explicitly, placing it between
        // the header and the footer.
        linear.addView(newLayout);

        et = newLayout.findViewById(R.id.registerDriverLicenseEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Reports only on focus loss, not on focus gain.
                if (!b) {
                    registrationHelper.notifyFieldsOnFocusChanged(DriverLicenseField.this, et.getText().toString().trim());
                }
            }
        });

        // The image view keeps its layout default unless an icon is set.
        if (icon != null) {
            iv = newLayout.findViewById(R.id.registerDriverLicenseImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = newLayout.findViewById(R.id.registerDriverLicenseLine);
        // The separator above the row is made visible only when the inherited flag asks for it.
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public boolean isValid() {
        // Defined through isEmpty, so any non-blank text passes; "  X1 " trims to "X1" and is
        // valid.
        return !isEmpty();
    }

    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when the inherited hide flag is set and the helper's profile already has a
        // driver license.
        return hideWithFacebook && registrationHelper.p.driverLicense != null;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void fillProfile(Profile p) {   // pre-populate from input EditText
        // Writes the trimmed text, possibly "", never null.
        p.driverLicense = et.getText().toString().trim();
    }

    @Override
    public void processFocusAutofill(RegistrationField firstRegistrationField, String autoFillValue) {

    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileDriverLicense(p, et.getText().toString().trim());
    }
}
