/*
 * Click handler that starts tag linking when fine location access is granted, and otherwise asks
 * for that permission.
 */
package app.ixviria.screens;

import android.view.View;

import androidx.core.content.ContextCompat;

public final class LocationPermissionClickListener implements View.OnClickListener {
   public final VehicleDetailFragment2 fragment;

   @Override
   public final void onClick(View view) {
      VehicleDetailFragment2 fragment = this.fragment;
      // A value of 0 is PackageManager.PERMISSION_GRANTED.
      if (ContextCompat.checkSelfPermission(fragment.requireContext(), "android.permission.ACCESS_FINE_LOCATION") == 0) {
         fragment.checkBluetoothAndLink();
      } else {
         // The answer comes back to the fragment with request code 105, which its
         // permission-result handling has to match.
         fragment.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 105);
      }
   }

   public LocationPermissionClickListener(VehicleDetailFragment2 fragment) {
      this.fragment = fragment;
   }
}
