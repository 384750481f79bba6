/*
 * Click listener on the drive screen that has the fragment's hosting activity show the screen
 * registered under the order-sensors tag.
 */
package app.ui.handlers;

import android.view.View;

import com.talvario.ixviria.ui.DriveFragment;

public final class DriveOrderSensorsClickListener implements View.OnClickListener {
    public final DriveFragment fragment;

    public DriveOrderSensorsClickListener(DriveFragment driveFragment) {
        this.fragment = driveFragment;
    }

    @Override
    public final void onClick(View view) {
        DriveFragment driveFragment = this.fragment;
        driveFragment.mActivity.showFragment("OrderSensorsFragment");
    }
}
