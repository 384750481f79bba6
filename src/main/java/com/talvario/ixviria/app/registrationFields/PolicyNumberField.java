/*
 * Handles the policy number row of registration. It builds an input row under the header, keeps
 * its EditText in et, and writes the entry to the profile's policyNumber. The RegistrationHelper
 * watches every text change and is told about focus loss. Validation is only a non-blank check,
 * with no custom rule.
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

public class PolicyNumberField extends RegistrationField
{
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public PolicyNumberField(String id, Context c, LinearLayout linear, LayoutInflater inflater, RegistrationHelper rh)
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
        // The fragment decides from the trimmed text whether the profile counts as filled for the
        // policy number.
        return registrationFragment.didFillProfilePolicyNumber(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p)
    {
        p.policyNumber = MessageBuilder.getText(et);
    }

    @Override
    public EditText getEditText()
    {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook()
    {
        // Lets the row be skipped when hideWithFacebook is on and policyNumber is already present
        // in the helper's profile.
        return hideWithFacebook && registrationHelper.p.policyNumber != null;
    }

    @Override
    public void inflateField()
    {
        displayHeader();
        // attachToRoot is false, so the row takes linear's layout params without being attached
        // twice; addView follows explicitly.
        RelativeLayout relative = (RelativeLayout) inflater.inflate(R.layout.field_policy_number, linear, false);
        linear.addView(relative);
        et = (EditText) relative.findViewById(R.id.registerPolicyNumberEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Reports to the helper only when focus leaves the field, never when it is gained.
                if (!hasFocus)
                {
                    registrationHelper.notifyFieldsOnFocusChanged(PolicyNumberField.this, et.getText().toString().trim());
                }
            }
        });

        // iv is bound and shown only when an icon was supplied; otherwise it remains null.
        if (icon != null)
        {
            iv = (ImageView) relative.findViewById(R.id.registerPolicyNumberImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        lineAbove = relative.findViewById(R.id.registerPolicyNumberLine);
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
        // Any non-blank policy number is valid, and its format is not checked.
        return !isEmpty();
    }

    @Override
    public Boolean isValidCustom()
    {
        return null;
    }
}
