/*
 * Click handler that sets the detail activity's trip-info selection to true;
 * HideTripDetailClickListener sets the same flag back to false.
 */
package app.ixviria.screens;

import android.view.View;

import za.co.lantetra.tawuniya.ui.TawTripDetailActivity;

public final class ShowTripDetailClickListener implements View.OnClickListener {
   public final TawTripDetailActivity activity;

   @Override
   public final void onClick(View view) {
      this.activity.setTripInfoSelected(true);
   }

   public ShowTripDetailClickListener(TawTripDetailActivity activity) {
      this.activity = activity;
   }
}
