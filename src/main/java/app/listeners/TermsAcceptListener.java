package app.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.ProcessLeadRequest;
import com.talvario.ixviria.app.TermsFragment;
import com.talvario.ixviria.app.TermsFragment$1;

import g.b.i0.a_2;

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
        // The same lead_process string goes to both the call and the result handler.
        String string = termsFragment.getString(R.string.lead_process);
        // The checkbox is read at click time, so an unchecked box still sends a request.
        ProcessLeadRequest processLeadRequest = new ProcessLeadRequest(checkBox.isChecked());
        // The token and user id are read before the call and captured by TermsFragment$1.
        termsFragment.lanteTraApiService.leadProcess(processLeadRequest, string).s(g.b.a0.a.a_2.a()).w(a_2.b()).b(new TermsFragment$1(termsFragment, appUserId, token, string, processLeadRequest));
    }
}
