/*
 * Builds the zip code row of a registration form and validates it by length. inflateField creates
 * the row and assigns et, so the checks and profile methods need it to have run first. Typing
 * reaches registrationHelper as a text watcher, and losing focus reports the trimmed code to it.
 * isValidCustom passes the code on to registrationFragment for its own check, and the field
 * ignores other fields' focus changes.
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

public class ZipField extends RegistrationField
{
    public EditText et;
    public Context context;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public ZipField(String tag, Context mContext, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper)
    {
        super(tag, linear, inflater, registrationHelper);
        this.context = mContext;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public Boolean isValidCustom(){return registrationFragment.isCustomValidZip(et.getText().toString().trim());}

    @Override
    public boolean isEmpty()
    {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean isValid()
    {
        // Length alone decides: " 12345 " trims to five characters and passes, "1234" fails, and
        // the characters are not checked for digits here.
        return (et.getText().toString().trim()).length() == 5;
    }

    @Override
    public boolean didFillProfile(Profile profile)
    {
        // The trimmed text is sent here, while fillProfile writes the value through
        // MessageBuilder.getText instead.
        return registrationFragment.didFillProfileZip(profile, et.getText().toString().trim());
    }

    @Override
    public void inflateField()
    {
        RelativeLayout layout;

        displayHeader();

        // Inflated unattached and then added, placing the row between the header and the footer
        // added afterwards.
        layout = (RelativeLayout) inflater.inflate(R.layout.field_zip, linear, false);
        linear.addView(layout);

        // set up zip EditText
        et = (EditText) layout.findViewById(R.id.edittext_zipcode);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    registrationHelper.notifyFieldsOnFocusChanged(ZipField.this,et.getText().toString().trim());
                }
            }
        });

        // set up zip image view (if needed)
        if (icon != null){
            iv = (ImageView) layout.findViewById(R.id.registerZipImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // set up line above
        lineAbove = layout.findViewById(R.id.registerZipLine);
        if (showLineAbove)
            lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public EditText getEditText()
    {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook(){
        if (hideWithFacebook){
            // Returns true only when hideWithFacebook is set and registrationHelper.p has a
            // non-null zip.
            if (registrationHelper.p.zip != null)
                return true;
        }
        return false;
    }

    @Override
    public void fillProfile(Profile profile)
    {
        profile.zip = MessageBuilder.getText(et);
    }

    @Override
    public void processFocusAutofill(RegistrationField sentField, String sentFieldText) {
        // The zip code takes no autofill from other fields.
        return;
    }
}
