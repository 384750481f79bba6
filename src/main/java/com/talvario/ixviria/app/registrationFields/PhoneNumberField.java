/*
 * Supplies the mobile number row of the registration form and writes the entry to the profile's
 * mobile. Validity has two layers: isValid applies a minimum length taken from the mobileMinLength
 * integer resource, and isValidCustom hands the trimmed number to the fragment's custom check.
 * inflateField must run before either of these, as it assigns et.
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

public class PhoneNumberField extends RegistrationField
{
    /**
     * Needed beyond the base class to read the mobileMinLength resource in isValid.
     */
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public PhoneNumberField(String id, Context c, LinearLayout linear, LayoutInflater inflater, RegistrationHelper rh)
    {
        super(id, linear, inflater, rh);
        this.context = c;
        this.registrationHelper = rh;
    }

    @Override
    public void processFocusAutofill(RegistrationField gainField, String gainValue)
    {

    }

    @Override
    public boolean didFillProfile(Profile p)
    {
        return registrationFragment.didFillProfilePhoneNumber(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p)
    {
        p.mobile = MessageBuilder.getText(et);
    }

    @Override
    public EditText getEditText()
    {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook()
    {
        // True only when hiding is enabled and the helper's profile already has a mobile value.
        return hideWithFacebook && registrationHelper.p.mobile != null;
    }

    @Override
    public void inflateField()
    {
        displayHeader();
        RelativeLayout relative = (RelativeLayout) inflater.inflate(R.layout.field_phone, linear, false);
        linear.addView(relative);
        et = (EditText) relative.findViewById(R.id.registerPhoneEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    registrationHelper.notifyFieldsOnFocusChanged(PhoneNumberField.this, et.getText().toString().trim());
                }
            }
        });



        if (icon != null)
        {
            iv = (ImageView) relative.findViewById(R.id.registerPhoneImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = relative.findViewById(R.id.registerPhoneLine);
        if (showLineAbove)
        {
            lineAbove.setVisibility(View.VISIBLE);
        }
        displayFooter();
    }

    @Override
    public boolean isEmpty()
    {
        // Only text that trims to nothing is empty. isValid does not call this method and tests
        // length instead.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean isValid()
    {
        // Compares the trimmed length with the resource minimum. If the minimum were 7, 555 1234
        // has length 8 and passes, while blank text has length 0 and fails whenever the minimum is
        // above 0.
        return et.getText().toString().trim().length() < context.getResources().getInteger(R.integer.mobileMinLength) ? false
                : true;
    }

    @Override
    public Boolean isValidCustom()
    {
        // Unlike the fields that return null here, this verdict comes from the fragment's phone
        // check on the trimmed text.
        return registrationFragment.isCustomValidPhoneNumber(et.getText().toString().trim());
    }
}
