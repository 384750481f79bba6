package app.ixviria.screens;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.RequestPinRequest;

public final class RequestPinClickListener implements View.OnClickListener {
   public final PinVerificationFragment presenter;

   @Override
   public final void onClick(View view) {
      PinVerificationFragment presenter = this.presenter;
      // Each tap sends a new request; the response is ignored and only loading state and errors
      // are shown.
      g.b.b0.a_2 disposable = presenter.lanteTraApiService.requestPin(d.h.e.f1.p.j_2.o(presenter.getString(R.string.username),
            presenter.getString(R.string.password)), new RequestPinRequest(presenter.phone, presenter.firstName, presenter.lastName),
            presenter.getString(R.string.request_pin)).s(g.b.a0.a.a_2.a()).w(g.b.i0.a_2.b())
            .u(ResponseIgnoringConsumer.INSTANCE, new LoadingErrorHandler(presenter), new FinishLoadingAction(presenter),
                  new StartLoadingConsumer(presenter));
      // Kept in disposables so the owner can cancel the request.
      presenter.disposables.add(disposable);
   }

   public RequestPinClickListener(PinVerificationFragment presenter) {
      this.presenter = presenter;
   }
}
