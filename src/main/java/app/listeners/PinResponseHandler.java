/*
 * RxJava success consumer for the PIN request. It stores the returned token and app user id,
 * starts PIN authentication with the returned auth code and user id, then logs the request.
 */
package app.listeners;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.api.response.PinResponse;
import com.talvario.ixviria.app.EnterPinFragment;
import com.talvario.sdk.types.AuthPinRequest;

public final class PinResponseHandler implements io.reactivex.functions.Consumer {
    public final EnterPinFragment fragment;
    public final String phone;
    public final PinRequest request;

    @Override
    public final void accept(Object o) {
        PinResponse pinResponse = (PinResponse) o;
        PinResponse.Result result = pinResponse.result;
        // Token and app user id are saved before authenticatePin is called, so both are already
        // stored when authentication starts.
        fragment.spService.setToken(result.token);
        fragment.spService.setAppUserId(result.appUserId);
        AuthPinRequest authRequest = new AuthPinRequest(result.authCode).withAccountId(result.userId);
        fragment.mActivity.getModel().getAccountManager().authenticatePin(authRequest, null);
        // Passes null as the error, where PinErrorHandler's matching call passes the Throwable;
        // the rest of the call is the same as there.
        fragment.logRequest(fragment.getString(R.string.username), fragment.getString(R.string.password), phone, null, request.toString());
    }

    public PinResponseHandler(EnterPinFragment enterPinFragment, String phoneNumber, PinRequest pinRequest) {
        this.fragment = enterPinFragment;
        this.phone = phoneNumber;
        this.request = pinRequest;
    }
}
