/*
 * Dialog button handler that ends tag linking through the model's vehicle tags manager, then opens
 * the vehicles screen.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

public final class FinishLinkingTagListener implements android.content.DialogInterface.OnClickListener {
   public final VehicleTagLinkFragment owner;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      VehicleTagLinkFragment owner = this.owner;
      owner.mModel.getVehicleTagsManager().finishLinkingTag();
      owner.showVehiclesFragment();
   }

   public FinishLinkingTagListener(VehicleTagLinkFragment owner) {
      this.owner = owner;
   }
}
