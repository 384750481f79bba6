/*
 * Dialog button handler that closes the dialog and then sends the fragment's activity back,
 * whichever button was pressed.
 */
package app.listeners;

import android.content.DialogInterface;

import com.talvario.ixviria.app.TagActivationRunningFragment;

public final class TagActivationBackListener implements DialogInterface.OnClickListener {

  public final TagActivationRunningFragment fragment;

  public TagActivationBackListener(TagActivationRunningFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    // Dismiss first, so the dialog is gone before back navigation leaves the screen.
    dialog.dismiss();
    fragment.mActivity.onBackPressed();
  }
}
