/*
 * Click handler that asks the backend to send a PIN for the phone and name held by the fragment,
 * and shows a loading state while the request runs.
 */
package app.ixviria.screens;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.RequestPinRequest;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Credentials;

public final class RequestPinClickListener implements View.OnClickListener {
   public final PinVerificationFragment presenter;

   @Override
   public final void onClick(View view) {
      PinVerificationFragment presenter = this.presenter;
      // Credentials.basic turns the two string resources into a Basic auth header.
      // StartLoadingConsumer runs on subscribe, ResponseIgnoringConsumer for each response,
      // LoadingErrorHandler on error and FinishLoadingAction on completion, so loading ends on
      // either of the last two.
      Disposable disposable = presenter.lanteTraApiService.requestPin(Credentials.basic(presenter.getString(R.string.username),
            presenter.getString(R.string.password)), new RequestPinRequest(presenter.phone, presenter.firstName, presenter.lastName),
            presenter.getString(R.string.request_pin)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
            .subscribe(ResponseIgnoringConsumer.INSTANCE, new LoadingErrorHandler(presenter), new FinishLoadingAction(presenter),
                  new StartLoadingConsumer(presenter));
      // Kept in the fragment's composite so the request can be disposed together with its other
      // subscriptions.
      presenter.disposables.add(disposable);
   }

   public RequestPinClickListener(PinVerificationFragment presenter) {
      this.presenter = presenter;
   }
}
