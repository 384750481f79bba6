/*
 * Builds the entries of the More tab's list. addItems either fetches the dashboard and leaves the
 * result to MoreItemsObserver, or calls loadItems. loadItems fetches once so FleetUserObserver can
 * decide whether the user is a fleet user, or, when the activity already knows, builds the fleet
 * or primary-driver set directly. Each builder assigns a new items list and then calls
 * updateAdapter. The list adapter is created in onActivityCreated over whichever list is held at
 * that moment.
 */
package app.ixviria.screens;

import android.os.Bundle;
import android.widget.ListView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.MoreFragment;
import com.talvario.ixviria.app.VehiclesFragment;
import com.talvario.ixviria.ui.GettingStartedFragment;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MoreListFragment extends MoreFragment {

    public CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void addItems() {

        // This resource flag decides whether the dashboard fetch runs here or loadItems takes
        // over.
        if(getResources().getBoolean(R.bool.enableConvertingToPhoneAndSensor)){
            // The request runs on the io scheduler, and its result reaches the observer on the
            // main thread.
            lanteTraApiService.getDashboardMain()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new MoreItemsObserver(this));
        } else {
            loadItems();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = (ListView) mFragmentView.findViewById(R.id.more_list);
        // The adapter wraps the items list that is current at this point.
        MoreFragment.MoreAdapter adapter = new MoreFragment.MoreAdapter(mActivity, R.layout.more_item, this.items);
        lv.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike clear, dispose also makes the container dispose anything added to it later.
        disposables.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear disposes the held subscriptions but keeps the container usable if a new view is
        // created.
        disposables.clear();
    }

    /**
     * Item set for non-fleet users; the entries depend on the stored driver type, which must be
     * non-null. Example: "PLANHOLDER" gives six entries, a type containing "PRIMARY_DRIVER" gives
     * seven including assessments, and any other type gives five.
     */
    public final void buildPrimaryDriverItems() {
        items = new ArrayList<>();

        if(spService.getDriverType().equals("PLANHOLDER")){
            items.add(new MoreFragment.MoreItem("DriveFragmentPlanHolder", R.string.menu_tawuniya_drive, 0,
                    R.drawable.tawania_drive));
        }

        // Unlike the equals check above, contains matches any type string that includes this text.
        if(spService.getDriverType().contains("PRIMARY_DRIVER")){
            items.add(new MoreFragment.MoreItem("DriveFragment", R.string.menu_tawuniya_drive, 0,
                    R.drawable.tawania_drive));
        }

        items.add(new MoreFragment.MoreItem(GettingStartedFragment.TAG, R.string.more_tab_getting_started, 0,
                R.drawable.icon_getting_started));

        // The vehicle entry opens ActivateSensorFragment only when this flag is on and the account
        // is not a tag user; otherwise it opens VehiclesFragment.TAG.
        boolean phoneOnlyEnabled = getResources().getBoolean(R.bool.phoneOnlyFeatureEnabled);

        if (phoneOnlyEnabled) {
            phoneOnlyEnabled = !mModel.getAccountManager().isTagUser();
        }

        if(spService.getDriverType().contains("PRIMARY_DRIVER")){
            items.add(new MoreFragment.MoreItem("OnlineAssessmentsFragment", R.string.online_assessments, 0,
                    R.drawable.ic_insure_assesment));
        }

        items.add(new MoreFragment.MoreItem(phoneOnlyEnabled ? "ActivateSensorFragment" : VehiclesFragment.TAG, R.string.more_tab_vehicle_tags, 0,
                R.drawable.icon_vehicle_sensors));
        items.add(new MoreFragment.MoreItem("SettingsFragment", R.string.menu_settings, 0,
                R.drawable.settings));
        items.add(new MoreFragment.MoreItem("HelpFragment", R.string.menu_help, 0,
                R.drawable.help));
        items.add(new MoreFragment.MoreItem("PanicButtonTestFragment", R.string.more_tab_emergency_services, 0,
                R.drawable.icon_emergency_services));
        updateAdapter();
    }

    /**
     * Fleet users always get the same five entries, with no drive or assessments item; the vehicle
     * entry follows the same phone-only rule.
     */
    public final void buildFleetUserItems() {
        items = new ArrayList<>();
        items.add(new MoreFragment.MoreItem(GettingStartedFragment.TAG, R.string.more_tab_getting_started, 0,
                R.drawable.icon_getting_started));

        boolean phoneOnlyEnabled = getResources().getBoolean(R.bool.phoneOnlyFeatureEnabled);

        if (phoneOnlyEnabled) {
            phoneOnlyEnabled = !mModel.getAccountManager().isTagUser();
        }
        items.add(new MoreFragment.MoreItem(phoneOnlyEnabled ? "ActivateSensorFragment" : VehiclesFragment.TAG, R.string.more_tab_vehicle_tags, 0,
                R.drawable.icon_vehicle_sensors));

        items.add(new MoreFragment.MoreItem("SettingsFragment", R.string.menu_settings, 0,
                R.drawable.settings));
        items.add(new MoreFragment.MoreItem("HelpFragment", R.string.menu_help, 0,
                R.drawable.help));
        items.add(new MoreFragment.MoreItem("PanicButtonTestFragment", R.string.more_tab_emergency_services, 0,
                R.drawable.icon_emergency_services));
        updateAdapter();
    }

    /**
     * Resets items, then either fetches the dashboard so FleetUserObserver can choose a set, or
     * picks the builder from the flags the activity already holds.
     */
    public final void loadItems() {

        items = new ArrayList<>();
        // The host activity must be a DwApp, or this cast fails.
        DwApp activity = (DwApp) mActivity;
        if (!activity.methodForCheckingFleetUserWasCalled) {
            LanteTraApi.getInstance().getLanteTraApiService().getDashboardMain()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new FleetUserObserver(this));
        } else {
            if (activity.isFleetUser) {
                buildFleetUserItems();
            } else {
                buildPrimaryDriverItems();
            }
        }
    }

}
