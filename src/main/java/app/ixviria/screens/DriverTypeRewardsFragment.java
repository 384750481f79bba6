/*
 * Rewards screen that loads rewards only for the PRIMARY_DRIVER, PLANHOLDER_AND_PRIMARY_DRIVER and
 * FLEET_DRIVER types; any other stored driver type gets the non-primary driver view instead.
 */
package app.ixviria.screens;

import com.talvario.ixviria.ui.ActiveRewardsFragment;

public class DriverTypeRewardsFragment extends ActiveRewardsFragment {

    @Override
    public void loadRewards() {
        String driverType = this.spService.getDriverType();
        // The comparison is exact and case-sensitive, and equals is called on the stored value, so
        // getDriverType must return a non-null string here.
        if(driverType.equals("PRIMARY_DRIVER") || driverType.equals("PLANHOLDER_AND_PRIMARY_DRIVER") || driverType.equals("FLEET_DRIVER")) {
            super.loadRewards();
        } else {
            setNonPrimaryDriver();
        }
    }
}
