/*
 * Completion callback for the PIN request that ends the loading state by passing the fragment's
 * progress bar and resend view to finishLoading.
 */
package app.ixviria.screens;

import io.reactivex.functions.Action;

public final class FinishLoadingAction implements Action {
   public final PinVerificationFragment presenter;

   @Override
   public final void run() {
      presenter.finishLoading(presenter.pinProgressBar, presenter.resendPinView);
   }

   public FinishLoadingAction(PinVerificationFragment presenter) {
      this.presenter = presenter;
   }
}
