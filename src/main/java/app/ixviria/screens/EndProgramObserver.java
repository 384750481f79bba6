/*
 * Observes the end-program request that PinVerificationFragment starts after authentication.
 * Subscribing registers the disposable with the fragment and shows its loading state. A response
 * with a result stores the program and driver types. Every path through onNext, onError and
 * onComplete then requests the start info screen.
 */
package app.ixviria.screens;

import com.talvario.ixviria.api.response.EndProgramResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class EndProgramObserver implements Observer<EndProgramResponse> {

    public final PinVerificationFragment fragment;

    public EndProgramObserver(PinVerificationFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onSubscribe(Disposable d) {
        // Adding the disposable to the fragment's CompositeDisposable lets the fragment cancel
        // this request when its view or the fragment itself is destroyed.
        fragment.disposables.add(d);
        fragment.startLoading(fragment.progressBar, fragment.continueButton);
    }

    @Override
    public void onNext(EndProgramResponse endProgramResponse) {
        // A response with a null result still navigates on, leaving the stored program and driver
        // types as they were.
        if (endProgramResponse.result != null) {
            fragment.spService.setProgramType(endProgramResponse.result.programType);
            fragment.spService.setDriverType(endProgramResponse.result.driverType);
        }
        fragment.mActivity.showFragment("StartInfoFragment");
    }

    @Override
    public void onError(Throwable e) {
        // An error does not stop the flow: the user still moves on, and loading is ended here
        // because onComplete does not follow an error.
        fragment.mActivity.showFragment("StartInfoFragment");
        fragment.finishLoading(fragment.progressBar, fragment.continueButton);
    }

    @Override
    public void onComplete() {
        // Ending loading here undoes the startLoading call made in onSubscribe.
        fragment.mActivity.showFragment("StartInfoFragment");
        fragment.finishLoading(fragment.progressBar, fragment.continueButton);
    }
}
