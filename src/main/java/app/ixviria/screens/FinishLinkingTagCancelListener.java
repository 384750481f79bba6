/*
 * Dialog button handler that finishes tag linking in the model's vehicle tags manager and then
 * shows the vehicles screen, in that order.
 */
package app.ixviria.screens;

import android.content.DialogInterface;

public final class FinishLinkingTagCancelListener implements android.content.DialogInterface.OnClickListener {
   public final VehicleTagLinkFragment owner;

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      VehicleTagLinkFragment owner = this.owner;
      owner.mModel.getVehicleTagsManager().finishLinkingTag();
      owner.showVehiclesFragment();
   }

   public FinishLinkingTagCancelListener(VehicleTagLinkFragment owner) {
      this.owner = owner;
   }
}
