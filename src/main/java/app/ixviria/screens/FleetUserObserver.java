/*
 * Observes the dashboard response for a MoreListFragment, registering its Disposable in the
 * fragment's disposables, then picks fleet or primary-driver menu items, stores the
 * sensor-ordering flag and records on the activity that the fleet check ran.
 */
package app.ixviria.screens;

import com.talvario.ixviria.api.model.DashboardMainResponse;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class FleetUserObserver implements Observer {
    public final MoreListFragment fragment;

    public FleetUserObserver(MoreListFragment moreListFragment) {
        this.fragment = moreListFragment;
    }

    public void onSubscribe(Disposable d) {
        this.fragment.disposables.add(d);
    }

    @Override
    public void onNext(Object o) {
        DashboardMainResponse dashboardMainResponse = (DashboardMainResponse) o;
        // Only the exact program id "FLEET" marks a fleet user; null or any other id, such as
        // "fleet", falls back to the primary-driver items.
        if (dashboardMainResponse.getResult().getTelemProgramId() == null || !"FLEET".equals(dashboardMainResponse.getResult().getTelemProgramId())) {
            this.fragment.mActivity.isFleetUser = false;
            this.fragment.buildPrimaryDriverItems();
        } else {
            this.fragment.mActivity.isFleetUser = true;
            this.fragment.buildFleetUserItems();
        }
        this.fragment.spService.setCanOrderSensors(dashboardMainResponse.getResult().getCanOrderSensor());
        this.fragment.mActivity.methodForCheckingFleetUserWasCalled = true;
    }

    public void onError(Throwable e) {
        // On failure the fragment reloads its items and builds the primary-driver set, while
        // isFleetUser and the check-done flag are left as they were.
        this.fragment.loadItems();
        this.fragment.updateAdapter();
        this.fragment.buildPrimaryDriverItems();
    }

    public void onComplete() {
    }
}
