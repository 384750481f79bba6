/*
 * Click handler that shows an alert explaining the location permission, with the app's name in the
 * description. Its single OK button cancels the dialog.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.RequestLocationPermissionFragment;

public final class LocationPermissionClickListener implements View.OnClickListener {

  public final RequestLocationPermissionFragment fragment;

  public LocationPermissionClickListener(RequestLocationPermissionFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View v) {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(fragment.mActivity)
        .setTitle(fragment.getString(R.string.gps_permission_dialog_title));
    // The description string is a format pattern; its placeholder receives the app name from the
    // SDK's resources.
    builder.setMessage(String.format(fragment.getString(R.string.gps_permission_dialog_description), fragment.getString(com.talvario.sdk.core.R.string.app_name)));
    builder.setPositiveButton(fragment.getString(R.string.ok), CancelLocationDialogListener.instance);
    builder.show();
  }
}
