package app.listeners;

import android.widget.CompoundButton;

import com.talvario.ixviria.api.request.ConsentRequest;
import com.talvario.ixviria.app.SettingsFragment;
import com.talvario.ixviria.app.SettingsFragment$18;

import g.b.i0.a_2;

public final class ConsentToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsFragment fragment;
    public final CompoundButton toggle;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Every toggle, on or off, sends the CONSENT_VIEW_TRIPS consent with the new state. The
        // result goes to SettingsFragment$18 along with the toggle and that state.
        fragment.lanteTraApiService.consent(new ConsentRequest("CONSENT_VIEW_TRIPS", isChecked)).s(g.b.a0.a.a_2.a()).w(a_2.b())
                .b(new SettingsFragment$18(fragment, toggle, isChecked));
    }

    public ConsentToggleListener(SettingsFragment settingsFragment, CompoundButton compoundButton) {
        this.fragment = settingsFragment;
        this.toggle = compoundButton;
    }
}
