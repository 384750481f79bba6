/*
 * Specializes NameField for the primary name. It inflates the shared name layout, reads and writes
 * namePrimary on a Profile, and can fill itself from an email. When another field loses focus with
 * a valid email and this field is still empty, the text before '@' becomes the name. The row's
 * text style is chosen by the inherited type string.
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
import com.talvario.sdk.util.EmailUtils;

import com.common.resources.util.MessageBuilder;

public class NamePrimaryField extends NameField {

    public NamePrimaryField(String id, Context c, LinearLayout linear,
                               LayoutInflater inflater, RegistrationHelper rh) {
        super(id, c, linear, inflater, rh);
    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileNamePrimary(p,
                et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.namePrimary = MessageBuilder.getText(et);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        return hideWithFacebook && registrationHelper.p.namePrimary != null;
    }

    @Override
    public void inflateField() {
        displayHeader();
        RelativeLayout relative = (RelativeLayout) inflater.inflate(
                R.layout.field_name, linear, false);
        linear.addView(relative);

        et = (EditText) relative.findViewById(R.id.registerNamePrimaryEditText);
        // The shared field_name layout holds both name edit texts, and this one is looked up by
        // its own id and made visible explicitly.
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(
                            NamePrimaryField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) relative.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = relative.findViewById(R.id.registerNameLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }
        // type selects the text style. Any value other than primary or secondary keeps the
        // layout's own appearance.
        if (type.equals("primary")) {
            et.setTextAppearance(this.context, R.style.namePrimary);
        } else if (type.equals("secondary")) {
            et.setTextAppearance(this.context, R.style.nameSecondary);
        }

        displayFooter();
    }

    @Override
    public void processFocusAutofill(RegistrationField gainField,
                                     String gainValue) {
        // Autofill needs three things: the sender's type is email, its trimmed value passes
        // EmailUtils.isValidEmail, and this field is still empty, so a name already typed is never
        // overwritten.
        if ((gainField.getType().toString().equals("email") && EmailUtils.isValidEmail(gainValue
                .trim())) && (et.getText().toString().isEmpty())) {
            // Takes the part before the first '@'. For a valid email whose local part is ann, the
            // name becomes ann.
            String name = gainValue.split("@")[0];
            et.setText(name);
            // Puts the cursor after the inserted text so that further typing appends to it.
            et.setSelection(et.getText().length());
        }
    }
}
