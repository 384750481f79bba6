/*
 * Lists the user's vehicles and offers ordering sensors. onActivityCreated sets up the
 * RecyclerView with a VehicleAdapter and decides whether the order-sensor section shows. onResume
 * pulls vehicles from the network when it is available and otherwise calls loadLinkedVehicles;
 * Vehicles events posted on the Otto bus reach onVehiclesChanged, which replaces the adapter's
 * list. orderSensor sends the order request, reloads the dashboard on success, offers a retry
 * dialog on error and dismisses the caller's dialog on completion. The order button's enabled
 * state is re-read from spService on resume and after each non-empty successful update.
 */
package app.ixviria.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.FontUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

import java.util.ArrayList;
import java.util.List;

import app.ui.list.VehicleAdapter;
import com.squareup.otto.Subscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import za.co.lantetra.tawuniya.ui.SearchVehiclesActivity;

public class VehiclesFragment2 extends DwFragment {

    /**
     * Its vehicles list is replaced directly in onVehiclesChanged, followed by
     * notifyDataSetChanged.
     */
    public VehicleAdapter vehicleAdapter;
    /**
     * Kept as a field because onResume and onVehiclesChanged change its enabled state after setup.
     */
    public Button orderSensorsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_vehicles_taw;
        mTitleResId = R.string.vehicles_screen_title;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView serviceItem = (TextView) mFragmentView.findViewById(R.id.selectVehicle);
        TextView serviceMessage = (TextView) mFragmentView.findViewById(R.id.messageView);
        serviceItem.setTypeface(FontUtils.getSansBoldTypeface(mActivity));
        serviceMessage.setTypeface(FontUtils.getSansTypeface(mActivity));

        RecyclerView vehiclesList = (RecyclerView) mFragmentView.findViewById(R.id.vehiclesList);
        LinearLayout orderSensorLayout = (LinearLayout) mFragmentView.findViewById(R.id.orderSensorLayout);

        // Expected to be non-null, since equals is called on it below.
        String driverType = spService.getDriverType();
        orderSensorsButton = mFragmentView.findViewById(R.id.orderSensorsButton);

        orderSensorsButton.setOnClickListener(new OrderSensorClickListener(this));

        vehicleAdapter = new VehicleAdapter(mActivity);
        vehiclesList.setAdapter(vehicleAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);

        // 1 is the vertical orientation constant.
        linearLayoutManager.setOrientation(1);
        vehiclesList.setLayoutManager(linearLayoutManager);

        // 1 again means vertical, so dividers are drawn between stacked rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(vehiclesList.getContext(), 1);

        vehiclesList.addItemDecoration(dividerItemDecoration);

        // ordering sensors is offered only when enabled and the user is neither an additional driver nor a planholder
        if (getResources().getBoolean(R.bool.enableConvertingToPhoneAndSensor) &&
                !(driverType.equals("ADDITIONAL_DRIVER") || driverType.equals("PLANHOLDER")) &&
                getResources().getBoolean(R.bool.enableOrderSensors)) {
            orderSensorLayout.setVisibility(View.VISIBLE);
        } else {
            orderSensorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_vehicles, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Search opens SearchVehiclesActivity and consumes the event; other items go to the base
        // class.
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(mActivity, SearchVehiclesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // Tints the search icon app_black each time the menu is prepared; if the item is
            // missing, this is skipped.
            searchItem.setIcon(CommonUtils.getTintedDrawable(mActivity,
                    ContextCompat.getDrawable(mActivity, R.drawable.ic_search_white_24dp),
                    ContextCompat.getColor(mActivity, R.color.app_black)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a network connection it falls back to loadLinkedVehicles instead of a pull.
        if(mModel.isNetworkAvailable()) {
            mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        } else {
            mModel.getVehicleTagsManager().loadLinkedVehicles();
        }

        // Re-read on every resume, whether or not a vehicle update arrives.
        orderSensorsButton.setEnabled(spService.canOrderSensors());
    }

    @Subscribe
    public void onVehiclesChanged(Vehicles vehicles) {
        CLog.v("VehiclesFragment", "onVehiclesChanged " + vehicles);
        // Failed updates are ignored, leaving both the list and the button unchanged. A null or
        // empty list keeps the adapter's previous vehicles but disables ordering.
        if (vehicles.isSuccess) {
            List<Vehicle> list = vehicles.vehicles;
            if (list != null && list.size() > 0) {
                vehicleAdapter.vehicles = list;
                vehicleAdapter.notifyDataSetChanged();
                orderSensorsButton.setEnabled(spService.canOrderSensors());
            } else {
                orderSensorsButton.setEnabled(false);
            }
        }
    }

    /**
     * The request runs on an io thread and callbacks arrive on the main thread, where the dialog
     * calls must happen. alertDialog is dismissed only in onComplete, and an observer gets either
     * onError or onComplete, never both, so after an error it stays open while the retry dialog
     * appears.
     */
    public final void orderSensor(final AlertDialog alertDialog) {
        lanteTraApiService.orderSensors()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new OrderSensorOwner() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    /**
                     * On success, reload the dashboard data.
                     */
                    @Override
                    public void onNext(Object unused) {
                        ArrayList<String> response = (ArrayList<String>) unused;
                        // update dashboard on success
                        lanteTraApiService.getDashboardMain()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new OrderSensorResponseHandler(this), Functions.ERROR_CONSUMER,
                                        Functions.EMPTY_ACTION, Functions.emptyConsumer());
                    }

                    /**
                     * show an error dialog if there was an error
                     */
                    @Override
                    public void onError(Throwable e) {
                        // This local shadows the orderSensor parameter, so the retry listener
                        // receives the retry dialog, not the order dialog. The negative button
                        // uses DismissDialogListener.
                        final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                        alertDialog.setTitle(R.string.order_sensor_try_again_dialog_title);
                        alertDialog.setMessage(getString(R.string.order_sensor_try_again_dialog_message));
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                                getString(R.string.order_sensor_try_again_dialog_positive),
                                new OrderSensorDialogListener(this, alertDialog));

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                                getString(R.string.order_sensor_try_again_dialog_negative),
                                DismissDialogListener.INSTANCE);
                        alertDialog.show();

                    }

                    // alertDialog here is the method parameter, which is why it is declared final.
                    @Override
                    public void onComplete() {
                        // hide the order sensor dialog here
                        alertDialog.dismiss();
                    }
                });
    }

    /**
     * The observer of an order request. The retry dialog's listener and the dashboard response
     * handler reach the fragment through it.
     */
    public abstract class OrderSensorOwner implements Observer {
        /**
         * Inside an anonymous subclass, this refers to the observer rather than the fragment, so
         * listeners given the observer use this method to reach the fragment.
         */
        public VehiclesFragment2 getVehiclesFragment() {
            return VehiclesFragment2.this;
        }
    }
}
