package app.ixviria.screens;

import com.talvario.ixviria.api.model.DashboardMainResponse;
import com.talvario.ixviria.app.DwFragment;

import g.b.d0.d_2;

public final class OrderSensorResponseHandler implements d_2 {
   public final OrderSensorOwner holder;

   @Override
   public final void accept(Object value) {
      OrderSensorOwner holder = this.holder;
      DashboardMainResponse response = (DashboardMainResponse)value;
      DwFragment fragment = holder.this$0;
      // Stores whether more sensors can be ordered before the success screen opens.
      fragment.spService.setCanOrderSensors(response.getResult().getCanOrderSensor());
      holder.this$0.mActivity.showFragment("OrderSensorSuccessfulFragment");
   }

   public OrderSensorResponseHandler(OrderSensorOwner holder) {
      this.holder = holder;
   }
}
