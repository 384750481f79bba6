/*
 * Specializes NameField for the secondary name, binding the second edit text of the shared name
 * layout to the profile's nameSecondary. Unlike the primary name field, it sets no text style by
 * type and does not override autofill, so that behaviour comes from NameField.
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
import com.talvario.ixviria.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

import com.common.resources.util.MessageBuilder;

public class NameSecondaryField extends NameField{

    public NameSecondaryField(String id, Context c, LinearLayout linear, LayoutInflater inflater, RegistrationHelper rh) {
        super(id, c, linear, inflater, rh);
    }

    @Override
    public boolean didFillProfile(Profile p) {
        // Whether the profile counts as filled is left to the fragment's secondary-name check.
        return registrationFragment.didFillProfileNameSecondary(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.nameSecondary = MessageBuilder.getText(et);
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // The row can be hidden only when hiding is enabled and nameSecondary is already set in
        // the helper's profile.
        return hideWithFacebook && registrationHelper.p.nameSecondary != null;
    }

    @Override
    public void inflateField() {
        displayHeader();
        RelativeLayout relative = (RelativeLayout) inflater.inflate(R.layout.field_name, linear, false);
        linear.addView(relative);

        // Looks up the secondary edit text inside field_name and shows it explicitly, since the
        // layout is shared with the primary name.
        et = (EditText) relative.findViewById(R.id.registerNameSecondaryEditText);
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Notifies the helper with the trimmed text only on focus loss.
                if (!hasFocus)
                {
                    registrationHelper.notifyFieldsOnFocusChanged(NameSecondaryField.this, et.getText().toString().trim());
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

        displayFooter();
    }
}
