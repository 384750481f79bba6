/*
 * Renders and evaluates a local chapter entry in the registration form. Its value goes into the
 * profile's groupId, and its Facebook-hide test reads that same profile slot. inflateField creates
 * the row, assigns et, hooks the RegistrationHelper in as text watcher and notifies it on focus
 * loss. The remaining overrides all read et afterward.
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

public class LocalChapterField extends RegistrationField
{
    public Context context;
    public EditText et;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public LocalChapterField(String id, Context c, LinearLayout linear, LayoutInflater inflater, RegistrationHelper rh)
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
        // The trimmed text goes to the fragment's local-chapter check, which decides whether the
        // profile counts as filled.
        return registrationFragment.didFillProfileLocalChapter(p, et.getText().toString().trim());
    }

    @Override
    public void fillProfile(Profile p)
    {
        p.groupId = MessageBuilder.getText(et);
    }

    @Override
    public EditText getEditText()
    {
        return et;
    }

    @Override
    public boolean hideFieldWithFacebook()
    {
        return hideWithFacebook && registrationHelper.p.groupId != null;
    }

    @Override
    public void inflateField()
    {
        displayHeader();
        // The row is inflated against linear for its layout params but not attached. It is then
        // added after displayHeader, so the header sits above it.
        RelativeLayout relative = (RelativeLayout) inflater.inflate(R.layout.field_local_chapter, linear, false);
        linear.addView(relative);
        et = (EditText) relative.findViewById(R.id.registerLocalChapterEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus)
                {
                    registrationHelper.notifyFieldsOnFocusChanged(LocalChapterField.this, et.getText().toString().trim());
                }
            }
        });

        if (icon != null)
        {
            iv = (ImageView) relative.findViewById(R.id.registerLocalChapterImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // lineAbove is always looked up, but it keeps the layout's default visibility unless
        // showLineAbove is set.
        lineAbove = relative.findViewById(R.id.registerLocalChapterLine);
        if (showLineAbove)
        {
            lineAbove.setVisibility(View.VISIBLE);
        }
        displayFooter();
    }

    @Override
    public boolean isEmpty()
    {
        // Whitespace-only text trims to an empty string, so it counts as empty here and as invalid
        // in isValid.
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean isValid()
    {
        return !isEmpty();
    }

    @Override
    public Boolean isValidCustom()
    {
        // A null Boolean gives no custom verdict for this field, unlike fields that delegate this
        // check to the fragment.
        return null;
    }
}
