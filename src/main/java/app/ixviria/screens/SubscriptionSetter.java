package app.ixviria.screens;

import g.b.b0.a_2;
import g.b.d0.d_2;

/**
 * Casts the received object and stores it in the dashboard's requestDisposable field, overwriting
 * any previous value.
 */
public final class SubscriptionSetter implements d_2 {
    public final DashboardFragment2 dashboardFragment;

    public SubscriptionSetter(DashboardFragment2 dashboardFragment) {
        this.dashboardFragment = dashboardFragment;
    }

    @Override // g.b.d0.d_2
    public final void accept(Object obj) {
        this.dashboardFragment.requestDisposable = (a_2) obj;
    }
}
