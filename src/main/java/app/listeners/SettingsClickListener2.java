package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.SettingsFragment;

public final class SettingsClickListener2 implements View.OnClickListener {
    public final SettingsFragment.Subscriber subscriber;

    @Override
    public final void onClick(View view) {
        // Reaches the enclosing SettingsFragment through the subscriber's this$0 and opens the
        // screen tagged SettingsFragment.
        subscriber.this$0.mActivity.showFragment("SettingsFragment");
    }

    public SettingsClickListener2(SettingsFragment.Subscriber settingsSubscriber) {
        this.subscriber = settingsSubscriber;
    }
}
