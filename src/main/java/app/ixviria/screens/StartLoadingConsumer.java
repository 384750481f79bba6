/*
 * Subscribe callback for the PIN request. It ignores the disposable it receives and shows the
 * loading state on the fragment's progress bar and resend view.
 */
package app.ixviria.screens;

import io.reactivex.functions.Consumer;

public final class StartLoadingConsumer implements Consumer {
   public final PinVerificationFragment presenter;

   @Override
   public final void accept(Object disposable) {
      PinVerificationFragment presenter = this.presenter;
      presenter.startLoading(presenter.pinProgressBar, presenter.resendPinView);
   }

   public StartLoadingConsumer(PinVerificationFragment presenter) {
      this.presenter = presenter;
   }
}
