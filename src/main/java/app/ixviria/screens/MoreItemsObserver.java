/*
 * Rebuilds the More menu of a MoreListFragment from a dashboard response: it registers its
 * Disposable with the fragment, replaces the item list, adds entries in a fixed order based on the
 * stored driver type, the account's tag-user flag and the response's sensor fields, then refreshes
 * the adapter. On error it falls back to the fragment's default and primary-driver items.
 */
package app.ixviria.screens;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.DashboardMainResponse;
import com.talvario.ixviria.app.VehiclesFragment;
import com.talvario.ixviria.ui.GettingStartedFragment;

import java.util.ArrayList;
import java.util.Objects;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

public class MoreItemsObserver implements Observer {
    public final MoreListFragment fragment;

    public MoreItemsObserver(MoreListFragment moreListFragment) {
        this.fragment = moreListFragment;
    }

    public void onSubscribe(Disposable d) {
        this.fragment.disposables.add(d);
    }

    @Override
    public void onNext(Object o) {
        DashboardMainResponse dashboardMainResponse = (DashboardMainResponse) o;
        MoreListFragment moreListFragment = this.fragment;
        DashboardMainResponse.Result result = dashboardMainResponse.getResult();
        Objects.requireNonNull(moreListFragment);
        // A new list replaces the old one, so each response rebuilds the menu instead of appending
        // to it.
        moreListFragment.items = new ArrayList();

        // An exact "PLANHOLDER" type and any type containing "PRIMARY_DRIVER" each get a drive
        // entry, pointing at different target fragments.
        if (this.fragment.spService.getDriverType().equals("PLANHOLDER")){
            this.fragment.items.add(this.fragment.new MoreItem("DriveFragmentPlanHolder", R.string.menu_tawuniya_drive, 0, R.drawable.tawania_drive));
        }

        if (this.fragment.spService.getDriverType().contains("PRIMARY_DRIVER")){
            this.fragment.items.add(this.fragment.new MoreItem("DriveFragment", R.string.menu_tawuniya_drive, 0, R.drawable.tawania_drive));
        }

        this.fragment.items.add(this.fragment.new MoreItem(GettingStartedFragment.TAG, R.string.more_tab_getting_started, 0, R.drawable.icon_getting_started));
        boolean isTagUser = this.fragment.mModel.getAccountManager().isTagUser();
        // A null result makes both flags false, which for a non-tag user leads to the
        // order-sensors entry and, unless the account is a tag user, no emergency entry.
        boolean canLinkSensor = result != null && result.getCanLinkSensor();
        boolean isLinked = result != null && result.getTagStatus() != null && result.getTagStatus().equals("LINKED");
        // For non-tag users tag status "LINKED" wins, e.g. LINKED with canLinkSensor true still
        // gives vehicle tags; otherwise canLinkSensor gives activate sensors, else order sensors.
        if (!isTagUser) {
            if (isLinked) {
                this.fragment.items.add(this.fragment.new MoreItem(VehiclesFragment.TAG, R.string.more_tab_vehicle_tags, 0, R.drawable.icon_vehicle_sensors));
            } else if (canLinkSensor) {
                this.fragment.items.add(this.fragment.new MoreItem("ActivateSensorFragment", R.string.more_tab_activate_sensors, 0, R.drawable.icon_vehicle_sensors));
            } else {
                this.fragment.items.add(this.fragment.new MoreItem("OrderSensorsFragment", R.string.more_tab_order_sensors, 0, R.drawable.icon_vehicle_sensors));
            }
        } else {
            this.fragment.items.add(this.fragment.new MoreItem(VehiclesFragment.TAG, R.string.more_tab_vehicle_tags, 0, R.drawable.icon_vehicle_sensors));
        }

        if (this.fragment.spService.getDriverType().contains("PRIMARY_DRIVER")) {
            this.fragment.items.add(this.fragment.new MoreItem("OnlineAssessmentsFragment", R.string.online_assessments, 0, R.drawable.ic_insure_assesment));
        }
        this.fragment.items.add(this.fragment.new MoreItem("SettingsFragment", R.string.menu_settings, 0, R.drawable.settings));
        this.fragment.items.add(this.fragment.new MoreItem("HelpFragment", R.string.menu_help, 0, R.drawable.help));
        // The emergency-services entry appears for tag users or whenever the response allows
        // linking a sensor.
        if (isTagUser || canLinkSensor) {
            this.fragment.items.add(this.fragment.new MoreItem("PanicButtonTestFragment", R.string.more_tab_emergency_services, 0, R.drawable.icon_emergency_services));
        }
        this.fragment.updateAdapter();
    }

    public void onError(Throwable e) {

        this.fragment.loadItems();
        this.fragment.updateAdapter();
        this.fragment.buildPrimaryDriverItems();
    }

    public void onComplete() {
    }
}
