/*
 * Error callback for the PIN request. It reports the failure through the fragment and then ends
 * the loading state, because no completion callback follows an error.
 */
package app.ixviria.screens;

import io.reactivex.functions.Consumer;

public final class LoadingErrorHandler implements Consumer {
   public final PinVerificationFragment presenter;

   @Override
   public final void accept(Object error) {
      PinVerificationFragment presenter = this.presenter;
      presenter.handleError(null, (Throwable)error, true);
      presenter.finishLoading(presenter.pinProgressBar, presenter.resendPinView);
   }

   public LoadingErrorHandler(PinVerificationFragment presenter) {
      this.presenter = presenter;
   }
}
