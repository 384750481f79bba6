/*
 * Click handler that closes the rate-app dialog fragment it was built with and does nothing else.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.RateAppFragmentDialog;

public final class RateAppDismissListener implements View.OnClickListener {

  public final RateAppFragmentDialog dialog;

  public RateAppDismissListener(RateAppFragmentDialog dialog) {
    this.dialog = dialog;
  }

  @Override public void onClick(View view) {
    dialog.dismiss();
  }
}
