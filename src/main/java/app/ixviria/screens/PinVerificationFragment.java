/*
 * Screen where the user enters the PIN sent to their phone. getPinRequest builds the request from
 * the phone number, the PIN and the device ID. Bus events then drive the flow: a failed PIN
 * response shows an error dialog, and an AUTHENTICATED state change loads end-program data through
 * EndProgramObserver, which stores the results and navigates on. Subscriptions collected in
 * disposables are cleared when the view goes and disposed for good when the fragment is destroyed.
 */
package app.ixviria.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.app.EnterPinFragment;
import com.talvario.ixviria.util.ErrorDialog;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;

import com.squareup.otto.Subscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class PinVerificationFragment extends EnterPinFragment {

    /**
     * Holds the request subscriptions that EndProgramObserver adds. clear leaves it usable for a
     * recreated view, while dispose makes later additions be disposed at once.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    public TextView resendPinView;
    public ProgressBar pinProgressBar;

    @Override
    public PinRequest getPinRequest(String pin) {
        PinRequest request = new PinRequest();
        // phone is inherited, not set in this class; the device ID comes from the model's
        // configuration.
        request.cellPhoneNumber = phone;
        request.pin = pin;
        request.deviceId = mModel.getConfiguration().getDeviceID();
        return request;
    }

    @Subscribe
    public void onAuthPinResponse(AuthPinResponse response) {
        // Only failures are handled here; a successful PIN shows nothing and is left to
        // onAuthentication.
        if (!response.isSuccess) {
            CLog.e("EnterPinFragment", "ErrorCodeToErrorMessage<AuthPinResponse> error");
            showErrorDialog(new ErrorDialog(getResources().getString(R.string.invalid_pin_title), getResources().getString(R.string.invalid_pin_message)));
        }
    }

    @Subscribe
    public void onAuthentication(AuthStateChange authStateChange) {
        CLog.v("EnterPinFragment", "onAuthentication " + authStateChange);

        // Any other authentication state is ignored.
        if (authStateChange == AuthStateChange.AUTHENTICATED) {

            // The request runs on the io scheduler and delivers on the main thread, so
            // EndProgramObserver can update views and navigate.
            lanteTraApiService.loadEndProgram(new Object(), getString(R.string.load_end_program))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new EndProgramObserver(this));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing after super ends every tracked request for good once the fragment is gone.
        disposables.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing cancels requests tied to the old view but keeps the container open for a view
        // that is created again.
        disposables.clear();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        resendPinView = mFragmentView.findViewById(R.id.resendPin);
        // resendPin is looked up in mFragmentView and pinProgressBar in the passed view, so both
        // ids must exist in the layout or the listener call throws.
        pinProgressBar = view.findViewById(R.id.pinProgressBar);
        // Resending uses RequestPinClickListener, not the LoginRequestPinClickListener used on the
        // login screen.
        resendPinView.setOnClickListener(new RequestPinClickListener(this));
    }
}
