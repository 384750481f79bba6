package app.ixviria.screens;

import g.b.d0.d_2;

public final class LoadingErrorHandler implements d_2 {
   public final PinVerificationFragment presenter;

   @Override
   public final void accept(Object error) {
      PinVerificationFragment presenter = this.presenter;
      // Loading must also end here, since the completion action never runs after an error.
      presenter.handleError(null, (Throwable)error, true);
      presenter.finishLoading(presenter.progressView, presenter.actionButton);
   }

   public LoadingErrorHandler(PinVerificationFragment presenter) {
      this.presenter = presenter;
   }
}
