/*
 * Drives the registration token row. inflateField creates it beneath the header and binds et, and
 * fillProfile writes the token to the profile's regToken. The helper is notified on each text
 * change and on focus loss. Validity combines a non-blank test in isValid with the fragment's
 * token check in isValidCustom.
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

public class RegistrationTokenField extends RegistrationField
{
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public RegistrationTokenField(String id, Context c, LinearLayout linear, LayoutInflater inflater,
            RegistrationHelper rh)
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
        // Passes the trimmed token to the fragment's token check to decide whether the profile
        // counts as filled.
        return registrationFragment.didFillProfileRegToken(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p)
    {
        p.regToken = MessageBuilder.getText(et);
    }

    @Override
    public EditText getEditText()
    {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook()
    {
        // The row may be hidden only when hideWithFacebook is set and regToken is already non-null
        // in the helper's profile.
        return hideWithFacebook && registrationHelper.p.regToken != null;
    }

    @Override
    public void inflateField()
    {
        displayHeader();
        RelativeLayout relative = (RelativeLayout) inflater.inflate(R.layout.field_registration_token, linear, false);
        linear.addView(relative);
        // et is assigned here, so every later read, such as isEmpty or getEditText, relies on
        // inflateField having run.
        et = (EditText) relative.findViewById(R.id.registerTokenEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    registrationHelper.notifyFieldsOnFocusChanged(RegistrationTokenField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null)
        {
            iv = (ImageView) relative.findViewById(R.id.registerTokenImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // The divider is always bound to lineAbove but is only forced visible when showLineAbove
        // is set.
        lineAbove = relative.findViewById(R.id.registerTokenLine);
        if (showLineAbove)
        {
            lineAbove.setVisibility(View.VISIBLE);
        }
        displayFooter();
    }

    @Override
    public boolean isEmpty()
    {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean isValid()
    {
        // Comparing the trimmed text with an empty string gives the same result as !isEmpty(), so
        // a token made only of spaces is invalid.
        return !et.getText().toString().trim().equals("");
    }

    @Override
    public Boolean isValidCustom()
    {
        // The fragment's token rule is applied to the trimmed text, so leading and trailing spaces
        // never affect its verdict.
        return registrationFragment.isCustomValidRegToken(et.getText().toString().trim());
    }
}
