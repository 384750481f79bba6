/*
 * A first-name variant of the inherited name field that reuses the shared name layout and writes
 * the trimmed input into the profile's firstName. inflateField adds the header and the row,
 * explicitly shows the first-name EditText inside it, and wires it like the other text fields: the
 * helper watches edits and is told of focus loss. It then applies the firstName text appearance
 * and adds the footer. et, iv and context come from the parent class, and et exists only after
 * inflateField has run.
 */
package com.talvario.ixviria.app.registrationFields;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

public class FirstNameField extends NamePrimaryField {

    public FirstNameField(String title, Context context, LinearLayout linearLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(title, context, linearLayout, inflater, registrationHelper);
    }

    @Override
    public void fillProfile(Profile p) {   // pre-populate from input EditText
        // Trimmed text is stored, so "  Ana " becomes "Ana". An empty field stores "".
        p.firstName = et.getText().toString().trim();
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout newLayout = (RelativeLayout) inflater.inflate(R.layout.field_name, linear, false);
        linear.addView(newLayout);

        et = newLayout.findViewById(R.id.registerFirstNameEditText);
        // The shared name layout has its own visibility for this EditText, so it is set to visible
        // here.
        et.setVisibility(View.VISIBLE);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    registrationHelper.notifyFieldsOnFocusChanged(FirstNameField.this, et.getText().toString().trim());
                }
            }
        });
        // The image view keeps its layout default unless an icon is set.
        if (icon != null) {
            iv = newLayout.findViewById(R.id.registerNameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = newLayout.findViewById(R.id.registerNameLine);
        // The text appearance is applied after the listeners are set and before the footer is
        // added.
        et.setTextAppearance(context, R.style.firstName);

        displayFooter();
    }
}
