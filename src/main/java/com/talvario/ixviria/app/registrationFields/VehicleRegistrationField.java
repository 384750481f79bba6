/*
 * Builds the vehicle registration row of a registration form. inflateField creates the row and
 * assigns et, which every other method reads, so it has to run first. Typing reaches
 * registrationHelper as a text watcher, and losing focus reports the trimmed text to it. Validity
 * has two layers: isValid only needs non-blank text, while isValidCustom hands the text to
 * registrationFragment. The field ignores focus changes reported by other fields.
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

public class VehicleRegistrationField extends RegistrationField
{
    public EditText et;
    public Context context;
    public ImageView iv;
    public RegistrationHelper registrationHelper;

    public VehicleRegistrationField(String tag, Context mContext, LinearLayout linear, LayoutInflater inflater, RegistrationHelper registrationHelper)
    {
        super(tag, linear, inflater, registrationHelper);
        this.context = mContext;
        this.registrationHelper = registrationHelper;
    }

    @Override
    public Boolean isValidCustom(){
        // Passes trimmed text, so leading or trailing spaces never reach the fragment's check.
        return registrationFragment.isCustomValidVehicleRegistration(et.getText().toString().trim());
    }

    @Override
    public boolean isEmpty()
    {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean isValid()
    {
        // Any non-blank text passes here; a stricter check is left to isValidCustom.
        return !isEmpty();
    }

    @Override
    public boolean didFillProfile(Profile profile)
    {
        // The trimmed text is sent here, while fillProfile writes the value through
        // MessageBuilder.getText instead.
        return registrationFragment.didFillProfileVehicleRegistration(profile, et.getText().toString().trim());
    }

    @Override
    public void inflateField()
    {
        RelativeLayout layout;

        displayHeader();

        // Inflated unattached and then added, so the row lands after the header and before
        // displayFooter adds the footer.
        layout = (RelativeLayout) inflater.inflate(R.layout.field_vehicle_registration, linear, false);
        linear.addView(layout);

        // set up vehicle registration EditText
        et = (EditText) layout.findViewById(R.id.registerVehicleRegistrationEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    // Reports the trimmed text only when focus leaves the box, not when it
                    // arrives.
                    registrationHelper.notifyFieldsOnFocusChanged(VehicleRegistrationField.this,et.getText().toString().trim());
                }
            }
        });

        // set up vehicle registration image view (if needed)
        if (icon != null){
            iv = (ImageView) layout.findViewById(R.id.registerVehicleRegistrationImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }

        // set up line above
        lineAbove = layout.findViewById(R.id.registerVehicleRegistrationLine);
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
            // Returns true only when hideWithFacebook is on and registrationHelper.p has a
            // non-null primaryVehicleRegistration.
            if (registrationHelper.p.primaryVehicleRegistration != null)
                return true;
        }
        return false;
    }

    @Override
    public void fillProfile(Profile profile)
    {
        profile.primaryVehicleRegistration = MessageBuilder.getText(et);
    }

    @Override
    public void processFocusAutofill(RegistrationField sentField, String sentFieldText) {
        // Autofill from other fields has no effect on this field.
        return;
    }
}
