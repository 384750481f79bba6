/*
 * Positive-button handler for the location permission dialog on DashboardFragment2: it dismisses
 * the dialog, then either asks again for fine and coarse location or, when the system would not
 * show that request, opens this app's details page in system settings so the user can grant access
 * there.
 */
package app.ixviria.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import com.talvario.ixviria.app.DwApplication;

public final class LocationPermissionDialogClickListener implements DialogInterface.OnClickListener {
    public final DashboardFragment2 dashboardFragment;

    public LocationPermissionDialogClickListener(DashboardFragment2 dashboardFragment) {
        this.dashboardFragment = dashboardFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        // Asks again only if a rationale is due for both permissions; if either returns false, as
        // after a permanent denial, the settings route is taken. 200 and 1223 are the request
        // codes reported back with the permission result and the settings activity result.
        if (ActivityCompat.shouldShowRequestPermissionRationale(dashboardFragment.mActivity, "android.permission.ACCESS_FINE_LOCATION") && ActivityCompat.shouldShowRequestPermissionRationale(dashboardFragment.mActivity, "android.permission.ACCESS_COARSE_LOCATION")) {
            ActivityCompat.requestPermissions(dashboardFragment.mActivity, permissions, 200);
        } else {
            dashboardFragment.startActivityForResult(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.fromParts("package", DwApplication.getApplication().getPackageName(), null)), 1223);
        }
    }
}
