/*
 * Dialog button handler that opens the system app-details settings page for this app and then
 * cancels the dialog.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talvario.ixviria.app.RequestLocationPermissionFragment;

public final class SettingsOpenClickListener implements DialogInterface.OnClickListener {

    public final RequestLocationPermissionFragment fragment;

    public SettingsOpenClickListener(final RequestLocationPermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The settings action reads the package:<package name> URI to choose which app's page to
        // show.
        intent.setData(Uri.parse("package:" + fragment.mActivity.getPackageName()));
        fragment.startActivity(intent);
        // cancel, unlike dismiss, also runs any cancel listener set on the dialog before it
        // closes.
        dialog.cancel();
    }
}
