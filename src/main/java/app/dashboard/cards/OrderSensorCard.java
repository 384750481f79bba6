package app.dashboard.cards;

import android.view.View;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.cards.DashboardCardManager;

/**
 * Dashboard card offering to order a sensor. Its button opens the order screen. As on the vehicle
 * list, it shows only when sensor ordering is switched on, the driver is neither an additional
 * driver nor a plan holder, and the server allows ordering (checked again on every resume).
 */
public class OrderSensorCard extends DashboardCardManager {

    public OrderSensorCard() {
        super(R.layout.card_order_sensor);
    }

    @Override
    public View createView() {
        View view = super.createView();
        view.findViewById(R.id.order_sensor_card_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showFragment("OrderSensorsFragment");
            }
        });
        return view;
    }

    @Override
    public void onDashboardResumed() {
        super.onDashboardResumed();
        SPService spService = SPService.getSPService(mActivity);
        String driverType = spService.getDriverType();
        boolean offered = mActivity.getResources().getBoolean(R.bool.enableConvertingToPhoneAndSensor)
                && mActivity.getResources().getBoolean(R.bool.enableOrderSensors)
                && !"ADDITIONAL_DRIVER".equals(driverType) && !"PLANHOLDER".equals(driverType)
                && spService.canOrderSensors();
        if (offered) {
            show();
        } else {
            hide(true);
        }
    }
}
