/*
 * Builds the username row of a registration form and keeps it in step with the other fields.
 * inflateField creates the row and sets mUsernameEditText, so every method that reads the box
 * needs it to have run first. Text changes reach registrationHelper as a text watcher, and leaving
 * the box passes its trimmed text to registrationHelper.notifyFieldsOnFocusChanged.
 * processFocusAutofill works the other way, taking text from an email or namePrimary field to
 * pre-fill a blank username.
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

public class UsernameField extends RegistrationField
{
    public EditText mUsernameEditText;
    public Context context;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public UsernameField(String tag, Context mContext, LinearLayout linear, LayoutInflater inflater,
                         RegistrationHelper registrationHelper)
    {
        super(tag, linear, inflater, registrationHelper);
        this.context = mContext;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public Boolean isValidCustom(){return null;}

    @Override
    public boolean isEmpty()
    {
        // Whitespace-only input counts as empty, since "  " trims to "" and matches the empty
        // pattern.
        return mUsernameEditText.getText().toString().trim().matches("");
    }

    @Override
    public boolean isValid()
    {
        // Valid once the trimmed length reaches the usernameMinLength integer resource; with a
        // minimum of 3, " ab " trims to "ab" and fails.
        return mUsernameEditText.getText().toString().trim().length()>=context.getResources().getInteger(R.integer.usernameMinLength);
    }

    @Override
    public boolean didFillProfile(Profile profile)
    {
        // The check gets trimmed text, while fillProfile below writes the value through
        // MessageBuilder.getText instead.
        return registrationFragment.didFillProfileUsername(profile, mUsernameEditText.getText().toString().trim());
    }

    @Override
    public void inflateField()
    {
        RelativeLayout layout;

        displayHeader();

        // The row is inflated against linear without attaching, then added after whatever
        // displayHeader placed, so it sits between header and footer.
        layout = (RelativeLayout) inflater.inflate(R.layout.field_username, linear, false);
        linear.addView(layout);

        // set up username EditText
        mUsernameEditText = (EditText) layout.findViewById(R.id.registerUsernameEditText);
        mUsernameEditText.addTextChangedListener(registrationHelper);
        mUsernameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    // Only losing focus triggers the notice, so the text is reported once the user
                    // has finished typing in this box.
                    registrationHelper.notifyFieldsOnFocusChanged(UsernameField.this,mUsernameEditText.getText().toString().trim());
                }
            }
        });

        // set up username image view (if needed)
        if (icon != null){
            iv = (ImageView) layout.findViewById(R.id.registerUsernameImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // set up line above
        lineAbove = layout.findViewById(R.id.registerUsernameLine);
        if (showLineAbove)
            lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public EditText getEditText()
    {
        return mUsernameEditText;
    }

    @Override
    public boolean hideFieldWithFacebook(){
        if (hideWithFacebook){
            // Hidden only when hideWithFacebook is set and registrationHelper.p already holds a
            // non-null username.
            if (registrationHelper.p.username != null)
                return true;
        }
        return false;
    }

    @Override
    public void fillProfile(Profile profile)
    {
        profile.username = MessageBuilder.getText(mUsernameEditText);
    }

    @Override
    public void processFocusAutofill(RegistrationField sentField, String sentFieldText) {
        // From a valid email only the part before the first "@" is used, so name@domain gives
        // name; the blank check is untrimmed, so any typed character, even a space, stops the
        // fill.
        if (sentField.getType().toString().equals("email")){
            if (EmailUtils.isValidEmail(sentFieldText.trim()) && mUsernameEditText.getText().toString().isEmpty()){
                mUsernameEditText.setText(sentFieldText.split("@")[0]);
                // Places the cursor after the inserted text so further typing appends to it.
                mUsernameEditText.setSelection(mUsernameEditText.getText().length());
            }
        }
        else if (sentField.getFieldName().toString().equals("namePrimary")){
            // Copies the primary name only when that field has text and the username box is still
            // untouched.
            if (!sentField.isEmpty() && mUsernameEditText.getText().toString().isEmpty()){
                mUsernameEditText.setText(sentFieldText.trim());
                mUsernameEditText.setSelection(mUsernameEditText.getText().length());
            }
        }
    }
}
