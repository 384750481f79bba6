package app.ixviria.screens;

import d.g.a.e.a.g.a_2;
import d.g.a.e.a.g.p;

public final class RatePromptListener implements a_2 {
    public final DashboardFragment2 dashboardFragment;
    public final long timestamp;

    public RatePromptListener(DashboardFragment2 dashboardFragment, long timestamp) {
        this.dashboardFragment = dashboardFragment;
        this.timestamp = timestamp;
    }

    /**
     * The show time and the cleared push flag are recorded whatever the outcome. The rated time is
     * stored only when task.g() returns true.
     */
    @Override // d.g.a.e.a.g.a_2
    public final void a(p task) {
        boolean g = task.g();
        this.dashboardFragment.spService.setLastRateDialogShow(this.timestamp);
        this.dashboardFragment.spService.rateAppPushReceived(false);
        if (g) {
            this.dashboardFragment.spService.setLastAppRated(this.timestamp);
        }
    }
}
