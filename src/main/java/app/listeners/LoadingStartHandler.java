/*
 * RxJava consumer that ignores its value and puts the PIN screen into its loading state, using the
 * fragment's progress bar and continue button.
 */
package app.listeners;

import com.talvario.ixviria.app.EnterPinFragment;

public final class LoadingStartHandler implements io.reactivex.functions.Consumer {
    public final EnterPinFragment fragment;

    @Override
    public final void accept(Object o) {
        fragment.startLoading(fragment.progressBar, fragment.continueButton);
    }

    public LoadingStartHandler(EnterPinFragment enterPinFragment) {
        this.fragment = enterPinFragment;
    }
}
