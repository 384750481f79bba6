/*
 * Accept button handler for the terms screen. It sends a lead processing request carrying the
 * checkbox state and hands the result to a TermsLeadObserver. The call runs on the io scheduler,
 * while the observer receives its result on the main thread.
 */
package app.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.ProcessLeadRequest;
import com.talvario.ixviria.app.TermsFragment;
import com.talvario.ixviria.app.TermsLeadObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class TermsAcceptListener implements View.OnClickListener {
    public final TermsFragment fragment;
    public final CheckBox checkBox;

    public TermsAcceptListener(TermsFragment termsFragment, CheckBox checkBox) {
        this.fragment = termsFragment;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View view) {
        TermsFragment termsFragment = this.fragment;
        CheckBox checkBox = this.checkBox;
        String token = termsFragment.spService.getToken();
        String appUserId = termsFragment.spService.getAppUserId();
        // The lead_process string goes both to leadProcess and to the observer, so the call and
        // its handling use the same value.
        String string = termsFragment.getString(R.string.lead_process);
        // The request holds the checkbox value at click time, so later toggles do not change a
        // request already sent.
        ProcessLeadRequest processLeadRequest = new ProcessLeadRequest(checkBox.isChecked());
        // The token and user id are read before the call and captured by TermsLeadObserver.
        termsFragment.lanteTraApiService.leadProcess(processLeadRequest, string).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new TermsLeadObserver(termsFragment, appUserId, token, string, processLeadRequest));
    }
}
