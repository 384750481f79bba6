/*
 * Success consumer for the login PIN request. When a non-null response arrives, it opens a new
 * PinVerificationFragment under the tag "EnterPinFragment", carrying the phone number and first
 * and last names captured from the login form as arguments.
 */
package app.ixviria.screens;

import android.os.Bundle;

import com.talvario.ixviria.api.response.BaseResponse;
import com.talvario.ixviria.app.TabActivity;

import io.reactivex.functions.Consumer;

public final class PinRequestResponseConsumer implements Consumer {
    public final LoginFragment holder;
    public final String phone;
    public final String firstName;
    public final String lastName;

    public PinRequestResponseConsumer(LoginFragment holder, String phone, String firstName, String lastName) {
        this.holder = holder;
        this.phone = phone;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    @Override
    public final void accept(final Object o) {
        LoginFragment loginFragment = this.holder;
        // Any item other than a BaseResponse makes this cast throw. Only the response's presence
        // is checked; none of its fields are read.
        final BaseResponse baseResponse = (BaseResponse) o;
        if (baseResponse != null) {
            final TabActivity activity = loginFragment.mActivity;
            final String s = "EnterPinFragment";
            final PinVerificationFragment fragment = new PinVerificationFragment();
            final Bundle arguments = new Bundle();
            // The keys PHONE, FIRST_NAME and LAST_NAME must match what the PIN screen reads from
            // its arguments.
            arguments.putString("PHONE", this.phone);
            arguments.putString("FIRST_NAME", this.firstName);
            arguments.putString("LAST_NAME", this.lastName);
            fragment.setArguments(arguments);
            activity.showFragment(s, fragment);
        }
    }
}
