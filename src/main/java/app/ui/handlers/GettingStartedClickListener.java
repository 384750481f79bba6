/*
 * Click listener for a getting-started entry whose target string picks the destination: the device
 * settings screen, the store listing, or an in-app screen shown under that tag. Targets are
 * matched against localized resource strings, so any target equal to neither label falls through
 * to the activity's showFragment.
 */
package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.ui.GettingStartedFragment;

public final class GettingStartedClickListener implements View.OnClickListener {
    public final GettingStartedFragment fragment;
    public final String target;

    @Override
    public final void onClick(View view) {
        GettingStartedFragment gettingStartedFragment = this.fragment;
        String target = this.target;
        // The target must not be null, because equals is called on it.
        if (target.equals(gettingStartedFragment.getString(R.string.DeviceSettings))) {
            gettingStartedFragment.startActivity(new Intent("android.settings.SETTINGS"));
        } else if (target.equals(gettingStartedFragment.getString(R.string.PlayStore))) {
            gettingStartedFragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(gettingStartedFragment.getString(R.string.play_store_endpoint))));
        } else {
            gettingStartedFragment.mActivity.showFragment(target);
        }
    }

    public GettingStartedClickListener(GettingStartedFragment gettingStartedFragment, String target) {
        this.fragment = gettingStartedFragment;
        this.target = target;
    }
}
