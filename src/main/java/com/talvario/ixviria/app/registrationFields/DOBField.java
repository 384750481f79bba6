/*
 * Provides a birth-date field whose value is picked in a date picker, opened by tapping the input.
 * The chosen date is held in two forms: as a Date in mBirthday, which fillProfile copies into the
 * profile, and as yyyy-MM-dd text in et, which validity, emptiness and the did-fill check read.
 * inflateField must run before any of these, since it creates et and wires the click, focus and
 * text listeners. As with the other fields, text changes go to the shared helper and losing focus
 * reports the trimmed text to it.
 */
package com.talvario.ixviria.app.registrationFields;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.RegistrationField;
import com.talvario.ixviria.app.RegistrationHelper;
import com.talvario.sdk.types.Profile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DOBField extends RegistrationField {
    public EditText et;
    public ImageView iv;
    public Context context;
    public RegistrationHelper registrationHelper;
    /**
     * Stays null until a date is confirmed in the picker; fillProfile copies it as is.
     */
    public Date mBirthday;

    public DOBField(String title, Context context, LinearLayout linearLayout, LayoutInflater inflater, final RegistrationHelper registrationHelper) {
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

        RelativeLayout newLayout = (RelativeLayout) inflater.inflate(R.layout.field_dob, linear, false);
        linear.addView(newLayout);

        et = newLayout.findViewById(R.id.registerDOBEditText);
        et.addTextChangedListener(registrationHelper);
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    registrationHelper.notifyFieldsOnFocusChanged(DOBField.this, et.getText().toString().trim());
                }
            }
        });
        // A tap on the input opens the picker; the date then reaches et through setText in the
        // picker callback.
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        if (icon != null) {
            iv = newLayout.findViewById(R.id.registerDOBImageView);
            iv.setVisibility(View.VISIBLE);
            iv.setImageDrawable(icon);
        }
        lineAbove = newLayout.findViewById(R.id.registerDOBLine);
        if (showLineAbove) lineAbove.setVisibility(View.VISIBLE);

        displayFooter();
    }

    /**
     * Passes as soon as the picker has written any date text.
     */
    @Override
    public boolean isValid() {
        return !et.getText().toString().trim().equals("");
    }

    @Override
    public boolean isEmpty() {
        return et.getText().toString().trim().matches("");
    }

    @Override
    public boolean hideFieldWithFacebook() {
        // Hidden only when the inherited hide flag is set and the helper's profile already has a
        // birth date.
        return hideWithFacebook && registrationHelper.p.birthDate != null;
    }

    @Override
    public EditText getEditText() {
        return et;
    }

    @Override
    public void fillProfile(Profile p) {   // pre-populate from input EditText
        // Copies the Date, not the text, so the profile holds whatever the picker last produced.
        p.birthDate = mBirthday;
    }

    @Override
    public void processFocusAutofill(RegistrationField firstRegistrationField, String autoFillValue) {

    }

    @Override
    public boolean didFillProfile(Profile p) {
        return registrationFragment.didFillProfileDOB(p, et.getText().toString().trim());
    }

    public void showDatePicker() {
        // The picker opens on today's date each time, not on a date picked earlier.
        final Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog.OnDateSetListener odsl = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                // A fresh Calendar starts at the current moment; set changes only year, month and
                // day, so the hour, minute and second of the pick stay in the stored Date.
                final Calendar c = Calendar.getInstance();
                // The picker's month is zero-based like Calendar's, so picking 5 March 1990 passes
                // month 2 and sets 1990-03-05.
                c.set(year, month, day);
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
                mBirthday = c.getTime();
                // The date becomes text such as "1990-03-05". Setting it also fires the helper's
                // text watcher, as for typed input.
                et.setText(dateFormatter.format(mBirthday));
            }
        };

        // The fragment's activity is the dialog context, so the fragment must be attached when the
        // field is tapped.
        DatePickerDialog dpd = new DatePickerDialog(registrationFragment.getActivity(),
                odsl,
                y, m, d);
        // The upper bound is now, so no future birth date can be picked.
        dpd.getDatePicker().setMaxDate(System.currentTimeMillis());
        dpd.show();
    }
}
