/*
 * Starts a PIN request from the login form when tapped: it reads the phone number and both names,
 * sends them with basic credentials built from two string resources, and hands the outcome to the
 * fragment's callbacks. A result goes to PinRequestResponseConsumer, an error to
 * ErrorHandlingConsumer, completion to LoginFinishLoadingAction, and the start of the subscription
 * to ProgressVisibilityConsumer. The request runs on an io thread whatever the order of
 * subscribeOn and observeOn, and its results arrive on the main thread, where the fragment's views
 * can be changed.
 */
package app.ixviria.screens;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.RequestPinRequest;
import com.google.android.material.textfield.TextInputEditText;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Credentials;

public final class LoginRequestPinClickListener implements View.OnClickListener {
    /**
     * The fragment that supplies the API service, the credential and endpoint strings, and the
     * target of every callback.
     */
    public final LoginFragment holder;
    /**
     * The three inputs give the phone number, first name and last name, in the order both
     * RequestPinRequest and PinRequestResponseConsumer take them.
     */
    public final TextInputEditText phoneInput;
    public final TextInputEditText firstNameInput;
    public final TextInputEditText lastNameInput;

    public LoginRequestPinClickListener(LoginFragment holder, TextInputEditText phoneInput, final TextInputEditText firstNameInput, TextInputEditText lastNameInput) {
        this.holder = holder;
        this.phoneInput = phoneInput;
        this.firstNameInput = firstNameInput;
        this.lastNameInput = lastNameInput;
    }

    @Override
    public final void onClick(final View view) {
        final LoginFragment loginFragment = this.holder;
        // The fields are read at tap time. The same three values go into the request and to
        // PinRequestResponseConsumer, so the next screen gets exactly what was sent.
        final String phone = this.phoneInput.getText().toString();
        final String firstName = this.firstNameInput.getText().toString();
        final String lastName = this.lastNameInput.getText().toString();
        // The subscription is kept in subscription so the fragment can cancel it.
        loginFragment.subscription = loginFragment.lanteTraApiService
                .requestPin(
                        Credentials.basic(loginFragment.getString(R.string.username), loginFragment.getString(R.string.password)),
                        new RequestPinRequest(phone, firstName, lastName),
                        loginFragment.getString(R.string.request_pin)
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        new PinRequestResponseConsumer(loginFragment, phone, firstName, lastName),
                        new ErrorHandlingConsumer(loginFragment),
                        new LoginFinishLoadingAction(loginFragment),
                        new ProgressVisibilityConsumer(loginFragment)
                );
    }
}
