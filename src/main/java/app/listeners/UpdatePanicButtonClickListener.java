/*
 * Click handler that shows a new panic button update dialog through the settings fragment.
 */
package app.listeners;

import android.view.View;

import com.talvario.ixviria.app.SettingsFragment;
import com.talvario.ixviria.widgets.UpdatePanicButtonDialog;

public final class UpdatePanicButtonClickListener implements View.OnClickListener {

  public final SettingsFragment fragment;

  public UpdatePanicButtonClickListener(SettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View view) {
    UpdatePanicButtonDialog dialog = new UpdatePanicButtonDialog();
    // The child fragment manager ties the dialog's lifecycle to the settings fragment, not to the
    // activity.
    dialog.show(fragment.getChildFragmentManager(), "SettingsFragment");
  }
}
