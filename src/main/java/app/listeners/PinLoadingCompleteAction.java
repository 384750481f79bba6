/*
 * RxJava completion action for the PIN screen that ends the loading state, using the fragment's
 * progress bar and continue button.
 */
package app.listeners;

import com.talvario.ixviria.app.EnterPinFragment;

import io.reactivex.functions.Action;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class PinLoadingCompleteAction implements Action {

    public final EnterPinFragment fragment;

    @Override
    public final void run() {
        fragment.finishLoading(fragment.progressBar, fragment.continueButton);
    }
}
