/*
 * Receives the end-program response for the dashboard, stores the driver type it carries, and
 * hides the dashboard's action menu for two of the driver types.
 */
package app.ixviria.screens;

import android.text.TextUtils;

import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.response.EndProgramResponse;
import com.talvario.ixviria.app.DwApplication;

import io.reactivex.functions.Consumer;

public final class DriverTypeHandler implements Consumer {
   public final DashboardFragment2 owner;

   @Override
   public final void accept(Object value) {
      DashboardFragment2 owner = this.owner;
      EndProgramResponse response = (EndProgramResponse)value;
      // A missing response or result changes nothing.
      if (response != null && response.result != null) {
         // spService is created lazily on the owner, so later users of the owner reuse it.
         if (owner.spService == null) {
            owner.spService = SPService.getSPService(DwApplication.getApplication());
         }
         // An empty or null type keeps the value already stored. Example: "PLANHOLDER" is stored
         // and hides the menu, while "PRIMARY_DRIVER" is stored and the menu stays.
         if (!TextUtils.isEmpty(response.result.driverType)) {
            owner.spService.setDriverType(response.result.driverType);
            // The type is read back from spService rather than from the response.
            if (owner.spService.getDriverType().equals("ADDITIONAL_DRIVER")
                  || owner.spService.getDriverType().equals("PLANHOLDER")) {
               owner.actionMenu.hide(true);
            }
         }
      }
   }

   public DriverTypeHandler(DashboardFragment2 owner) {
      this.owner = owner;
   }
}
