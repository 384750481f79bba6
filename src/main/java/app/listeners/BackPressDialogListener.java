/*
 * Dialog button handler that, when built with shouldGoBack true, runs the owning tab activity's
 * back navigation after any button press.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.TabActivity;

public final class BackPressDialogListener implements DialogInterface.OnClickListener {

  public final TabActivity activity;
  public final boolean shouldGoBack;

  public BackPressDialogListener(TabActivity activity, boolean shouldGoBack) {
    this.activity = activity;
    this.shouldGoBack = shouldGoBack;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    // With false the click has no effect here.
    if (shouldGoBack) {
      activity.onBackPressed();
    }
  }

}
