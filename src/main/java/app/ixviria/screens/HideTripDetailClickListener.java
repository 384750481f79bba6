/*
 * Click handler that sets the detail activity's trip-info selection to false;
 * ShowTripDetailClickListener sets the same flag to true.
 */
package app.ixviria.screens;

import android.view.View;

import za.co.lantetra.tawuniya.ui.TawTripDetailActivity;

public final class HideTripDetailClickListener implements View.OnClickListener {
   public final TawTripDetailActivity activity;

   @Override
   public final void onClick(View view) {
      this.activity.setTripInfoSelected(false);
   }

   public HideTripDetailClickListener(TawTripDetailActivity activity) {
      this.activity = activity;
   }
}
