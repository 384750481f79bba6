/*
 * Dialog button handler that turns Bluetooth on, closes the dialog and opens the tag-linking
 * screen for the fragment's current vehicle.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

import com.talvario.ixviria.app.LinkTagScanFragment;
import com.talvario.ixviria.app.TabActivity;
import com.talvario.sdk.types.Vehicle;

public final class LinkTagScanDialogListener implements android.content.DialogInterface.OnClickListener {
   public final VehicleDetailFragment2 fragment;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      VehicleDetailFragment2 fragment = this.fragment;
      // Enabling is requested before the screen opens; the call returns without waiting for
      // Bluetooth to be ready.
      fragment.bluetoothAdapter.enable();
      dialog.cancel();
      TabActivity mActivity = fragment.mActivity;
      String tag = LinkTagScanFragment.TAG;
      Vehicle vehicle = fragment.vehicle;
      // Needs a non-null vehicle. Its short id and registration seed the new screen, which is
      // shown under the scan fragment's tag.
      mActivity.showFragment(tag, VehicleTagLinkFragment.newInstance2(vehicle.shortVehicleId, vehicle.registration));
   }

   public LinkTagScanDialogListener(VehicleDetailFragment2 fragment) {
      this.fragment = fragment;
   }
}
