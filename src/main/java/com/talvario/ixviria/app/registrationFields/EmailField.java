/*
 * Renders an email input for the registration form and connects it to the shared helper. The
 * EditText gets two text watchers: the helper, and a scrubbing watcher bound to the same EditText.
 * Losing focus reports this field and its trimmed text to the helper. Validity is a format check
 * on the trimmed text through EmailUtils.isValidEmail, while emptiness, profile filling and the
 * did-fill check read the same trimmed text. inflateField creates mEmailEditText, so it must run
 * before any of those methods.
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
import com.talvario.ixviria.widgets.EmailScrubbingTextWatcher;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.util.EmailUtils;

public class EmailField extends RegistrationField {
    public EditText mEmailEditText;
    public ImageView iv;
    public Context context;
    public RegistrationHelper registrationHelper;

    public EmailField(String title, Context context, LinearLayout linearLayout, LayoutInflater inflater, RegistrationHelper registrationHelper) {
        super(title, linearLayout, inflater, registrationHelper);
        this.context = context;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public Boolean isValidCustom() {
        // Returns null instead of a verdict, so this field adds no custom rule of its own.
        return null;
    }

    @Override
    public void inflateField() {
        displayHeader();

        RelativeLayout newLayout = (RelativeLayout) inflater.inflate(R.layout.field_email, linear, false);
        linear.addView(newLayout);

        mEmailEditText = newLayout.findViewById(R.id.registerEmailEditText);
        // The helper is registered as a watcher before the scrubbing one, so both see every edit.
        mEmailEditText.addTextChangedListener(registrationHelper);
        mEmailEditText.addTextChangedListener(new EmailScrubbingTextWatcher(mEmailEditText));

        mEmailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    // Only focus loss is reported, with the trimmed address.
                    registrationHelper.notifyFieldsOnFocusChanged(EmailField.this, mEmailEditText.getText().toString().trim());
                }
            }
        });

        // The image view keeps its layout default unless an icon is set.
        if (icon != null) {
            iv = newLayout.findViewById(R.id.registerEmailImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = newLayout.findViewById(R.id.registerEmailLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    @Override
    public boolean isValid() {
        if (EmailUtils.isValidEmail(mEmailEditText.getText().toString().trim())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        // matches("") is true only for the empty string after trimming.
        return mEmailEditText.getText().toString().trim().matches("");
    }


    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when the inherited hide flag is set and the helper's profile already has an
        // email.
        return hideWithFacebook && registrationHelper.p.email != null;
    }

    @Override
    public EditText getEditText() {
        return mEmailEditText;
    }

    @Override
    public void fillProfile(Profile p) {   // pre-populate from input EditText
        // Stores the trimmed address; an empty field stores "".
        p.email = mEmailEditText.getText().toString().trim();
    }

    @Override
    public void processFocusAutofill(RegistrationField firstRegistrationField, String autoFillValue) {

    }

    @Override
    public boolean didFillProfile(Profile p) {
        // The fragment decides whether the profile already holds this address.
        return registrationFragment.didFillProfileEmail(p, mEmailEditText.getText().toString().trim());
    }
}
