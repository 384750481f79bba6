/*
 * RxJava error consumer for the PIN request. It has the fragment handle the error, logs the failed
 * request with the phone number and the request text, then ends the loading state.
 */
package app.listeners;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.app.EnterPinFragment;

public final class PinErrorHandler implements io.reactivex.functions.Consumer {
    public final EnterPinFragment fragment;
    public final String phone;
    public final PinRequest request;

    @Override
    public final void accept(Object o) {
        Throwable error = (Throwable) o;
        fragment.handleError(null, error, true);
        fragment.logRequest(fragment.getString(R.string.username), fragment.getString(R.string.password), phone, error, request.toString());
        // Loading is finished last, so the progress bar stays visible until the handling and the
        // logging have both run.
        fragment.finishLoading(fragment.progressBar, fragment.continueButton);
    }

    public PinErrorHandler(EnterPinFragment enterPinFragment, String phoneNumber, PinRequest pinRequest) {
        this.fragment = enterPinFragment;
        this.phone = phoneNumber;
        this.request = pinRequest;
    }
}
