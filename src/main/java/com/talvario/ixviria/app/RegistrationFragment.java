/*
 * Builds the form as four fields, first name, last name, email and mobile, that share one
 * RegistrationHelper and its new, empty Profile. Each edit makes the helper re-check the form, and
 * Continue is enabled only while every field passes. Continue has each field write into that
 * shared profile and hands it to the terms screen as a Parcelable argument. The didFillProfile
 * methods report whether the profile now holds a given text, and the isCustomValid methods add no
 * rules of their own.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.registrationFields.EmailField;
import com.talvario.ixviria.app.registrationFields.NamePrimaryField;
import com.talvario.ixviria.app.registrationFields.NameSecondaryField;
import com.talvario.ixviria.app.registrationFields.PhoneNumberField;
import com.talvario.sdk.types.Profile;

/**
 * The base app's registration form: name, email and phone fields; Continue copies them into a
 * profile and opens the registration terms, which register it.
 */
public class RegistrationFragment extends DwFragment {
    public static final String TAG = "RegistrationFragment";

    public RegistrationHelper registrationHelper;
    public Button mContinueButton;

    public static RegistrationFragment newInstance() {
        return new RegistrationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_registration;
        mTitleResId = R.string.menu_register_trial;
        mAnalyticsTitle = getString(R.string.analytics_registration_trial);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayout form = mFragmentView.findViewById(R.id.registration);
        // Clearing the form keeps the fields from being added twice if onActivityCreated runs
        // again. Each run also starts over with a new helper and an empty Profile, so earlier
        // entries are dropped.
        form.removeAllViews();
        registrationHelper = new RegistrationHelper(this, new Profile());
        registrationHelper.fields.add(new NamePrimaryField("namePrimary", mActivity, form, getLayoutInflater(), registrationHelper));
        registrationHelper.fields.add(new NameSecondaryField("nameSecondary", mActivity, form, getLayoutInflater(), registrationHelper));
        registrationHelper.fields.add(new EmailField("email", mActivity, form, getLayoutInflater(), registrationHelper));
        registrationHelper.fields.add(new PhoneNumberField("mobile", mActivity, form, getLayoutInflater(), registrationHelper));
        // Headers pair with fields by position, so index 0 (namePrimary) gets first_name and index
        // 3 (mobile) gets mobile_number. The loop runs headers.length times, so a field added
        // without a header is never inflated, and an extra header throws
        // IndexOutOfBoundsException.
        int[] headers = {R.string.first_name, R.string.last_name, R.string.email_hint, R.string.mobile_number};
        for (int i = 0; i < headers.length; i++) {
            registrationHelper.fields.get(i).setFieldHeader(getString(headers[i]));
            registrationHelper.fields.get(i).inflateField();
        }
        mContinueButton = mFragmentView.findViewById(R.id.registrationContinueButton);
        mContinueButton.setOnClickListener(v -> continueToTerms());
        // Sets the starting state here, because the helper only updates the button after a text
        // change.
        updateContinueButton();
    }

    public void updateContinueButton() {
        // The helper can call this before onActivityCreated has found the button; such a call does
        // nothing.
        if (mContinueButton != null) {
            mContinueButton.setEnabled(registrationHelper.isFormValid());
        }
    }

    private void continueToTerms() {
        // This is the helper's own profile, not a copy, so each Continue writes into the same
        // object again. Fields write in list order, and a later field that sets the same property
        // wins.
        Profile profile = registrationHelper.p;
        for (RegistrationField field : registrationHelper.fields) {
            field.fillProfile(profile);
        }
        Bundle arguments = new Bundle();
        arguments.putParcelable(RegisterTermsFragment.ARG_PROFILE, profile);
        mActivity.showFragment(RegisterTermsFragment.TAG, arguments);
    }

    // A field filled the profile when the profile now holds the text the user entered.

    private static boolean holds(String value, String text) {
        // A null value never holds, even when the text is null. The match is exact and
        // case-sensitive, so "Ann" against "ann" is false.
        return value != null && value.equals(text);
    }

    public boolean didFillProfileNamePrimary(Profile p, String text) {
        return holds(p.namePrimary, text);
    }

    public boolean didFillProfileNameSecondary(Profile p, String text) {
        return holds(p.nameSecondary, text);
    }

    public boolean didFillProfileEmail(Profile p, String text) {
        return holds(p.email, text);
    }

    public boolean didFillProfilePhoneNumber(Profile p, String text) {
        return holds(p.mobile, text);
    }

    public boolean didFillProfileGroupId(Profile p, String text) {
        return holds(p.groupId, text);
    }

    public boolean didFillProfileLocalChapter(Profile p, String text) {
        return holds(p.groupId, text);
    }

    public boolean didFillProfileZip(Profile p, String text) {
        return holds(p.zip, text);
    }

    public boolean didFillProfileDOB(Profile p, String text) {
        // The date is not compared with the text: any non-empty text counts once a birth date is
        // set.
        return p.birthDate != null && !text.isEmpty();
    }

    public boolean didFillProfileActivationCode(Profile p, String text) {
        return holds(p.activationCode, text);
    }

    public boolean didFillProfileEnrollmentCode(Profile p, String text) {
        return holds(p.enrollmentCode, text);
    }

    public boolean didFillProfilePolicyNumber(Profile p, String text) {
        return holds(p.policyNumber, text);
    }

    public boolean didFillProfileVehicleRegistration(Profile p, String text) {
        return holds(p.primaryVehicleRegistration, text);
    }

    public boolean didFillProfileId(Profile p, String text) {
        return holds(p.opaqueUserId, text);
    }

    public boolean didFillProfileDriverLicense(Profile p, String text) {
        return holds(p.driverLicense, text);
    }

    public boolean didFillProfileRegToken(Profile p, String text) {
        return holds(p.regToken, text);
    }

    public boolean didFillProfileUsername(Profile p, String text) {
        return holds(p.username, text);
    }

    // Rules beyond a field's own check; null means this app adds none for that field.

    public Boolean isCustomValidPhoneNumber(String text) {
        // RegistrationHelper.isFormValid ignores a null custom result and fails the form only on
        // false, so false here would block Continue even when the field's own check passes.
        return null;
    }

    public Boolean isCustomValidZip(String text) {
        return null;
    }

    public Boolean isCustomValidActivationCode(String text) {
        return null;
    }

    public Boolean isCustomValidRegToken(String text) {
        return null;
    }

    public Boolean isCustomValidVehicleRegistration(String text) {
        return null;
    }
}
