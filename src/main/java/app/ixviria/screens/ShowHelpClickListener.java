/*
 * Click handler on the vehicle detail screen that opens the screen registered under the
 * HelpFragment tag through the host activity.
 */
package app.ixviria.screens;

import android.view.View;

public final class ShowHelpClickListener implements View.OnClickListener {
   public final VehicleDetailFragment2 fragment;

   @Override
   public final void onClick(View view) {
      this.fragment.mActivity.showFragment("HelpFragment");
   }

   public ShowHelpClickListener(VehicleDetailFragment2 fragment) {
      this.fragment = fragment;
   }
}
