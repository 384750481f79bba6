/*
 * Dialog button handler that closes the dialog and then runs the vehicle detail fragment's own
 * back handling, as if back had been pressed.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

public final class BackPressDialogListener implements android.content.DialogInterface.OnClickListener {
   public final VehicleDetailFragment2 fragment;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      VehicleDetailFragment2 fragment = this.fragment;
      // The dialog is cancelled before navigating, so it is closed first; cancel also runs any
      // cancel listener the dialog has.
      dialog.cancel();
      fragment.onBackPressed();
   }

   public BackPressDialogListener(VehicleDetailFragment2 fragment) {
      this.fragment = fragment;
   }
}
