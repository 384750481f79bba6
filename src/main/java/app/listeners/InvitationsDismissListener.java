/*
 * Shared dialog button handler that dismisses its dialog, whichever button was pressed.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.InvitationsDialogFragment;

public final class InvitationsDismissListener implements DialogInterface.OnClickListener {

  public static final InvitationsDismissListener INSTANCE = new InvitationsDismissListener();

  @Override public void onClick(DialogInterface dialog, int which) {
    String tag = InvitationsDialogFragment.TAG;
    // dismiss() closes the dialog without running a cancel listener.
    dialog.dismiss();
  }
}
