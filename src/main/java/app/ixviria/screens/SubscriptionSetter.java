/*
 * RxJava consumer that stores the Disposable it receives in DashboardFragment2.requestDisposable,
 * overwriting any earlier value, so the fragment holds a handle to that request.
 */
package app.ixviria.screens;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public final class SubscriptionSetter implements Consumer {
    public final DashboardFragment2 dashboardFragment;

    public SubscriptionSetter(DashboardFragment2 dashboardFragment) {
        this.dashboardFragment = dashboardFragment;
    }

    @Override // io.reactivex.functions.Consumer
    public final void accept(Object obj) {
        this.dashboardFragment.requestDisposable = (Disposable) obj;
    }
}
