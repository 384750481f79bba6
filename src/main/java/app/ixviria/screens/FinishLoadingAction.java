package app.ixviria.screens;

import g.b.d0.a_2;

public final class FinishLoadingAction implements a_2 {
   public final PinVerificationFragment presenter;

   @Override
   public final void run() {
      PinVerificationFragment presenter = this.presenter;
      // Runs only on completion; after an error LoadingErrorHandler ends loading instead.
      presenter.finishLoading(presenter.progressView, presenter.actionButton);
   }

   public FinishLoadingAction(PinVerificationFragment presenter) {
      this.presenter = presenter;
   }
}
