/*
 * Takes a four-field PIN for the phone number passed in the arguments and checks it with the PIN
 * verification API. The four single-character fields are chained: typing moves focus forward,
 * deleting in an empty field moves back, and filling the last field hides the keyboard. The
 * continue button joins the fields and calls verifyPin. verifyPin's subscription goes into a
 * CompositeDisposable that onDestroyView clears, along with nulling the view references. Results
 * go to the PIN handler classes, which receive this fragment, the phone and the request.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;

import app.listeners.PinErrorHandler;
import app.listeners.PinLoadingCompleteAction;
import app.listeners.PinResponseHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Credentials;

public class EnterPinFragment extends DwFragment {
    public static final String PHONE = "PHONE";
    public static final String LAST_NAME = "LAST_NAME";
    public static final String FIRST_NAME = "FIRST_NAME";

    public View continueButton;
    public ProgressBar progressBar;
    public String phone;
    public String firstName;
    public String lastName;
    /**
     * Holds the verify call so onDestroyView can cancel it. clear() disposes the current call but
     * leaves the container usable if the view is created again.
     */
    private final CompositeDisposable verifyPinDisposables = new CompositeDisposable();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        continueButton = view.findViewById(R.id.continueButton);
        progressBar = view.findViewById(R.id.pinProgressBar);
    }

    /**
     * Links a field to the one after it. Any non-empty text moves focus to nextEditText, or hides
     * the keyboard when there is none, as for the last field.
     */
    private void setOnTextChangedListener(final EditText previousEditText, final EditText nextEditText) {
        previousEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    if (nextEditText != null) {
                        nextEditText.requestFocus();
                    } else {
                        mActivity.hideSoftKeyboard();
                    }
                }
            }
        });

        if(nextEditText != null) {
            // deleting from an empty field moves focus back to the previous one
            nextEditText.setOnKeyListener((view, keyCode, event) -> {
                // Example: pin3 is empty and Delete is pressed, so focus moves to pin2. Returning
                // false leaves the key event to normal handling, so a field that holds text still
                // deletes its character.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && nextEditText.getText().length() == 0) {
                    previousEditText.requestFocus();
                }
                return false;
            });
        }
    }

    /**
     * Builds the request from the phone saved in onCreate; phone stays null if the fragment had no
     * arguments.
     */
    public PinRequest getPinRequest(String pinString) {
        PinRequest pinRequest = new PinRequest();
        pinRequest.cellPhoneNumber = phone;
        pinRequest.pin = pinString;
        return pinRequest;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EditText pin1 = (EditText) mFragmentView.findViewById(R.id.pin_1);
        EditText pin2 = (EditText) mFragmentView.findViewById(R.id.pin_2);
        EditText pin3 = (EditText) mFragmentView.findViewById(R.id.pin_3);
        EditText pin4 = (EditText) mFragmentView.findViewById(R.id.pin_4);

        setOnTextChangedListener(pin1, pin2);
        setOnTextChangedListener(pin2, pin3);
        setOnTextChangedListener(pin3, pin4);
        setOnTextChangedListener(pin4, null);
        // The fields are read at click time and joined in order, so "1", "2", "3", "4" become
        // "1234".
        continueButton.setOnClickListener(view -> verifyPin(pin1.getText().toString() + pin2.getText().toString()
                + pin3.getText().toString() + pin4.getText().toString()));
        setPrivateViews(pin1, pin2, pin3, pin4);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_enter_pin;
        mTitleResId = R.string.menu_enter_pin;

        // Without arguments, the phone, the names and mScreen stay unset. With arguments, a
        // missing key falls back to an empty string.
        if (getArguments() != null) {
            phone = getArguments().getString(PHONE, "");
            firstName = getArguments().getString(FIRST_NAME, "");
            lastName = getArguments().getString(LAST_NAME, "");

            mScreen = AppAnalyticsScreenCustom.PIN;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels a pending verify call so its handlers do not run against this fragment after
        // progressBar is set to null below.
        verifyPinDisposables.clear();

        continueButton = null;
        progressBar = null;
    }

    /**
     * The call runs on the io scheduler and delivers results on the main thread, so the handlers
     * and the progress bar update can touch views.
     */
    public void verifyPin(String pinString) {
        // Basic-auth header built from the username and password string resources.
        String authorizationHeader = Credentials.basic(getString(R.string.username), getString(R.string.password));

        PinRequest pinRequest = getPinRequest(pinString);

        String filename = getString(R.string.verify_pin);

        // The callback that receives the disposable shows the progress bar. A verified PIN stores
        // the token and app user id and signs in to the SDK; the error path shows the error and,
        // like completion, hides the bar again.
        verifyPinDisposables.add(lanteTraApiService.verifyPin(authorizationHeader, pinRequest, getString(R.string.verify_pin))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new PinResponseHandler(this, phone, pinRequest),
                        new PinErrorHandler(this, phone, pinRequest),
                        new PinLoadingCompleteAction(this),
                        disposable -> progressBar.setVisibility(View.VISIBLE)));
    }
}
