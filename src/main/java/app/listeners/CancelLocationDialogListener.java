/*
 * Shared, stateless dialog button handler that cancels the dialog it is attached to, whichever
 * button was pressed.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.RequestLocationPermissionFragment;

public final class CancelLocationDialogListener implements DialogInterface.OnClickListener {

  public static final CancelLocationDialogListener instance = new CancelLocationDialogListener();

  @Override public void onClick(DialogInterface dialog, int which) {
    String tag = RequestLocationPermissionFragment.TAG;
    // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
    dialog.cancel();
  }
}
