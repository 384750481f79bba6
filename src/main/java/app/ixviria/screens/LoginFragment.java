/*
 * Login screen collecting first name, last name and mobile number: the button hands the three
 * fields to LoginRequestPinClickListener, a shared TextWatcher enables it only while all three are
 * non-empty, and onDestroyView releases the view references and disposes the pending subscription.
 */
package app.ixviria.screens;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.disposables.Disposable;

public class LoginFragment extends DwFragment {
    public static final int UNSET = 0 ;

    public ProgressBar progressBar;
    public TextView loginButton;
    public Disposable subscription;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passing null restores the theme's default up indicator, undoing any custom icon set on
        // the shared action bar.
        mActivity.getSupportActionBar().setHomeAsUpIndicator(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout, title and analytics screen are set here, before onViewCreated runs, through
        // fields inherited from DwFragment.
        mLayoutResId            = R.layout.fragment_mobile_number;
        mTitleResId             = R.string.already_registered;
        mScreen                 = AppAnalyticsScreenCustom.LOGIN;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields are cleared because the fragment can outlive its view, and the
        // subscription is disposed so a late result does not reach a destroyed view.
        loginButton = null;
        progressBar = null;
        if (subscription != null) {
            subscription.dispose();
            subscription = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        loginButton = (TextView) view.findViewById(R.id.loginButton);
        progressBar = (ProgressBar) view.findViewById(R.id.loginProgressBar);

        TextInputEditText firstName = (TextInputEditText) view.findViewById(R.id.firstNameEditText);
        TextInputEditText lastName = (TextInputEditText) view.findViewById(R.id.lastNameEditText);
        TextInputEditText phone = (TextInputEditText) view.findViewById(R.id.mobileNumberEditText);

        loginButton.setOnClickListener(new LoginRequestPinClickListener(this, phone, firstName, lastName));

        // One watcher serves all three fields, so an edit to any of them rechecks every field; the
        // button state only changes after the first edit, not when the view is created.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // No action needed here
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneText = phone.getText().toString();
                String firstNameText = firstName.getText().toString();
                String lastNameText = lastName.getText().toString();

                // Empty means null or zero length, so a field holding just a space counts as
                // filled and can enable the button.
                boolean isButtonEnabled = !TextUtils.isEmpty(phoneText)
                        && !TextUtils.isEmpty(firstNameText)
                        && !TextUtils.isEmpty(lastNameText);
                loginButton.setEnabled(isButtonEnabled);

            }

            @Override
            public void afterTextChanged(Editable s) {
                // No action needed here
            }
        };

        firstName.addTextChangedListener(textWatcher);
        lastName.addTextChangedListener(textWatcher);
        phone.addTextChangedListener(textWatcher);

        setPrivateViews(firstName, lastName, phone);
    }

}
