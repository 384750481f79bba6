package app.listeners;

import android.widget.CompoundButton;

import com.talvario.ixviria.api.request.ConsentRequest;
import com.talvario.ixviria.app.DataPrivacyObserver;
import com.talvario.ixviria.app.SettingsFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public final class ConsentToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsFragment fragment;
    public final CompoundButton toggle;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Every toggle, on or off, sends the CONSENT_VIEW_TRIPS consent with the new state. The
        // result goes to DataPrivacyObserver along with the toggle and that state.
        fragment.lanteTraApiService.consent(new ConsentRequest("CONSENT_VIEW_TRIPS", isChecked)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new DataPrivacyObserver(fragment, toggle, isChecked));
    }

    public ConsentToggleListener(SettingsFragment settingsFragment, CompoundButton compoundButton) {
        this.fragment = settingsFragment;
        this.toggle = compoundButton;
    }
}
