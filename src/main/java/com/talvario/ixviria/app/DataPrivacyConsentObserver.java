package com.talvario.ixviria.app;

import android.widget.CompoundButton;
import android.widget.Toast;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.response.BaseResponse;
import com.talvario.sdk.CLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/*
 * Result of a data-privacy consent call for SettingsFragment's privacy switch. ConsentToggleListener
 * hands its result to DataPrivacyObserver; nothing constructs this one.
 */
public class DataPrivacyConsentObserver implements Observer<BaseResponse> {
    public final SettingsFragment fragment;
    public final CompoundButton toggle;
    public final boolean isChecked;

    public DataPrivacyConsentObserver(SettingsFragment fragment, CompoundButton toggle, boolean isChecked) {
        this.fragment = fragment;
        this.toggle = toggle;
        this.isChecked = isChecked;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    /** The server took the consent: the new state is stored, so the switch shows it next time. */
    @Override
    public void onNext(BaseResponse response) {
        fragment.spService.setDataPrivacy(isChecked);
    }

    /**
     * The consent was not sent: the switch goes back to the stored state, with its listener off so
     * this does not send the consent again.
     */
    @Override
    public void onError(Throwable e) {
        CLog.e(SettingsFragment.TAG, "consent failed " + e);
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(fragment.spService.getDataPrivacy());
        toggle.setOnCheckedChangeListener(new app.listeners.ConsentToggleListener(fragment, toggle));
        if (fragment.getActivity() != null) {
            Toast.makeText(fragment.getActivity(), R.string.network_error_body, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onComplete() {
    }
}
