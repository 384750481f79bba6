/*
 * Provides the registration row for the user's ID entry, which fillProfile stores in the profile's
 * opaqueUserId. inflateField builds the row under the header, sets et, and registers the
 * RegistrationHelper both as text watcher and as focus-loss listener. Every other method reads et,
 * so they all rely on inflateField having run.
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

import com.common.resources.util.MessageBuilder;

public class IDField extends RegistrationField {
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public IDField(String id, Context c, LinearLayout linear,
                   LayoutInflater inflater, RegistrationHelper rh) {
        super(id, linear, inflater, rh);
        this.context = c;
        this.registrationHelper = rh;

    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Whether the profile counts as filled is decided by the fragment from the trimmed text;
        // this class only supplies the value.
        return registrationFragment.didFillProfileId(p, et.getText()
                .toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.opaqueUserId = MessageBuilder.getText(et);
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hides the row only when hideWithFacebook is set and the helper's profile already carries
        // an opaqueUserId.
        return hideWithFacebook && registrationHelper.p.opaqueUserId != null;
    }

    @Override
    public void inflateField() {
        displayHeader();
        RelativeLayout relative = (RelativeLayout) inflater.inflate(
                R.layout.field_id, linear, false);
        linear.addView(relative);
        et = (EditText) relative.findViewById(R.id.registerIDEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Fires only on focus loss, passing this field and its trimmed text, so the helper
                // hears about the entry once it is finished rather than on each keystroke.
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(IDField.this,
                            et.getText().toString().trim());
                }
            }
        });



        if (icon != null) {



            // The image view is looked up only when an icon exists, so iv stays null for rows
            // without an icon.
            iv = (ImageView) relative.findViewById(R.id.registerIDImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = relative.findViewById(R.id.registerIDLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }
        displayFooter();
    }

    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean isValid() {
        // Any non-blank text is valid. There is no format check, and isValidCustom returns null
        // for this field.
        return !isEmpty();
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }

    @Override
    public void processFocusAutofill(RegistrationField gainField,
                                     String gainValue) {

    }
}
