package app.ixviria.screens;

import g.b.d0.d_2;

public final class StartLoadingConsumer implements d_2 {
   public final PinVerificationFragment presenter;

   @Override
   public final void accept(Object disposable) {
      PinVerificationFragment presenter = this.presenter;
      presenter.startLoading(presenter.progressView, presenter.actionButton);
   }

   public StartLoadingConsumer(PinVerificationFragment presenter) {
      this.presenter = presenter;
   }
}
