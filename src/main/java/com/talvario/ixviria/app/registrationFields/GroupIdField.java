/*
 * Builds and runs one registration form row for a group identifier. inflateField inflates the row
 * into the shared LinearLayout and wires its EditText to the RegistrationHelper. The other
 * overrides then read that EditText to test emptiness, ask the fragment whether the profile counts
 * as filled, and write the value into a Profile. inflateField must run first, because et is
 * assigned only there.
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

public class GroupIdField extends RegistrationField {
    public Context context;
    /**
     * Null until inflateField runs, and every reader of the text dereferences it directly.
     */
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public GroupIdField(String id, Context c, LinearLayout linear,
                        LayoutInflater inflater, RegistrationHelper rh) {
        super(id, linear, inflater, rh);
        this.context = c;
        // Kept alongside the copy passed to super so that hideFieldWithFacebook can read the
        // helper's profile p.
        this.registrationHelper = rh;
    }

    @Override
    public void processFocusAutofill(RegistrationField gainField,
                                     String gainValue) {

    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileGroupId(p,
                et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p) {
        p.groupId = MessageBuilder.getText(et);
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // True only when hiding is enabled and the helper's profile already holds a group id.
        return hideWithFacebook && registrationHelper.p.groupId != null;
    }

    @Override
    public void inflateField() {
        displayHeader();
        // Inflated with attachToRoot false so the row gets the LinearLayout's layout params, then
        // added explicitly between the header and footer.
        RelativeLayout relative = (RelativeLayout) inflater.inflate(
                R.layout.field_groupid, linear, false);
        linear.addView(relative);
        et = (EditText) relative.findViewById(R.id.registerGroupIdEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    registrationHelper.notifyFieldsOnFocusChanged(
                            GroupIdField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null) {
            iv = (ImageView) relative
                    .findViewById(R.id.registerGroupIdImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = relative.findViewById(R.id.registerGroupIdLine);
        if (showLineAbove) {
            lineAbove.setVisibility(View.VISIBLE);
        }
        displayFooter();
    }

    @Override
    public boolean isEmpty() {
        // matches("") is a whole-string regex match, so only text that trims to nothing counts as
        // empty; spaces alone are empty.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean isValid() {
        return !isEmpty();
    }

    @Override
    public Boolean isValidCustom() {
        return null;
    }
}
