/*
 * Click listener for the Wi-Fi-only upload info control in settings. It shows a dialog whose title
 * and body are each looked up by a marketing key together with a local string resource.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.SettingsFragment;

public final class WifiOnlyInfoClickListener implements View.OnClickListener {
    public final SettingsFragment fragment;

    @Override
    public final void onClick(View view) {
        DwFragment dwFragment = fragment;
        // The trailing true and false flags to showDialog are the same ones
        // RecordingHintClickListener passes for its dialog.
        dwFragment.mActivity.showDialog(dwFragment.getMarketingString("UPLOAD_WIFI_ONLY_POPUP_TITLE", R.string.settings_wifi_only, true),
                dwFragment.getMarketingString("UPLOAD_WIFI_ONLY_POPUP_DESCRIPTION", R.string.settings_wifi_only_body, true),
                true, false);
    }

    public WifiOnlyInfoClickListener(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }
}
