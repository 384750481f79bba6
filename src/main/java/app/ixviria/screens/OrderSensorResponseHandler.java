/*
 * Handles a successful dashboard response after a sensor order. It stores the canOrderSensor value
 * in the vehicles fragment's spService and then shows the order success screen.
 */
package app.ixviria.screens;

import com.talvario.ixviria.api.model.DashboardMainResponse;
import com.talvario.ixviria.app.DwFragment;

import io.reactivex.functions.Consumer;

public final class OrderSensorResponseHandler implements Consumer {
   public final VehiclesFragment2.OrderSensorOwner holder;

   @Override
   public final void accept(Object value) {
      VehiclesFragment2.OrderSensorOwner holder = this.holder;
      DashboardMainResponse response = (DashboardMainResponse)value;
      DwFragment fragment = holder.getVehiclesFragment();
      // Assumes the response has a non-null result. The flag is stored before the success screen
      // is shown.
      fragment.spService.setCanOrderSensors(response.getResult().getCanOrderSensor());
      holder.getVehiclesFragment().mActivity.showFragment("OrderSensorSuccessfulFragment");
   }

   public OrderSensorResponseHandler(VehiclesFragment2.OrderSensorOwner holder) {
      this.holder = holder;
   }
}
