/*
 * Stateless dialog button handler, shared through one instance, that dismisses the dialog without
 * going through its cancel path.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

public final class DismissDialogListener implements android.content.DialogInterface.OnClickListener {
   public static final DismissDialogListener INSTANCE = new DismissDialogListener();

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
