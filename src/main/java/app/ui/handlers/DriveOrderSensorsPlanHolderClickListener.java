/*
 * Plan-holder counterpart of the drive screen's order-sensors button. A click makes the fragment's
 * activity show the order-sensors screen by tag, the same destination the other drive screen uses.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.ui.DriveFragmentPlanHolder;

public final class DriveOrderSensorsPlanHolderClickListener implements View.OnClickListener {
    public final DriveFragmentPlanHolder fragment;

    public DriveOrderSensorsPlanHolderClickListener(DriveFragmentPlanHolder driveFragmentPlanHolder) {
        this.fragment = driveFragmentPlanHolder;
    }

    @Override
    public final void onClick(View view) {
        DriveFragmentPlanHolder driveFragmentPlanHolder = this.fragment;
        driveFragmentPlanHolder.mActivity.showFragment("OrderSensorsFragment");
    }
}
