/*
 * Vehicle and tag operations for the SDK. Tag linking is delegated to a VehicleTagLinker that is
 * created on first use, and vehicle data goes through VehicleDb. Results reach queued network
 * callbacks through BusResponseObserver or are posted on the shared event bus. upsertVehicle
 * reports only through the bus, and loadLinkedVehicles reports through the bus and an optional
 * callback, so listeners must be registered on the bus to see those results.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;

import io.reactivex.Observer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public class VehicleTagsManager extends AbstractManager {

    /**
     * Field initializers run after super(model) returns, so this uses the context that the
     * AbstractManager constructor has already set.
     */
    private final VehicleDb vehicleDb = VehicleDb.get(context);
    private VehicleTagLinker tagLinker;

    public VehicleTagsManager(Model model) {
        super(model);
    }

    /**
     * Synchronized so that concurrent callers share one linker, which is built with the model's
     * context on first use.
     */
    private synchronized VehicleTagLinker getTagLinker() {
        if (tagLinker == null) {
            tagLinker = new VehicleTagLinker(getModel().getContext());
        }

        return tagLinker;
    }

    public void beginLinkingTag(VehicleTagLinkingListener listener, Long deviceOnlyTimeoutSeconds) {
        VehicleTagLinker linker = getTagLinker();
        linker.beginLinkingTag(listener, deviceOnlyTimeoutSeconds);
    }

    /**
     * Confirms the specified tag is connected to the specified vehicle.
     */
    public void confirmLinkingTag() {
        getTagLinker().confirmLinkingTag();
    }

    @Override
    public void unregisterBus() {
        super.unregisterBus();
        CLog.v("VehicleTagsManager", "onStop");
    }

    public void finishLinkingTag() {
        getTagLinker().finishLinkingTag();
    }

    public void getTagsLinkState(TagsLinkStateRequest request, QueuedNetworkCallback<TagsLinkStateResponse> callback) {
        // Unlike the pull methods, this makes no precondition check before querying the database.
        vehicleDb.getTagLinkState(request, new BusResponseObserver<>("GetTagsLinkStateTask", new TagsLinkStateResponse(), callback));
    }

    public void indicateLinkingTag(boolean matched, boolean showDeviceStatus) {
        getTagLinker().indicateLinkingTag(matched, showDeviceStatus);
    }

    public void loadLinkedVehicles() {
        // Loads without a callback; the vehicles are still posted on the bus.
        this.loadLinkedVehicles(null);
    }

    public void pullVehicleLocations(Delay delay, QueuedNetworkCallback<VehicleLocations> callback) {
        checkPreconditions();
        // The result reaches the callback through a BusResponseObserver named after the task, with
        // an empty VehicleLocations as its response object.
        vehicleDb.getVehicleLocations(new BusResponseObserver<>("GetVehicleLocationsTask", new VehicleLocations(), callback));
    }

    /**
     * gets a list of all the vehicles that are connected to the user
     */
    public void pullVehicles(Delay delay, QueuedNetworkCallback<Vehicles> callback) {
        CLog.v("VehicleTagsManager", "pullVehicles");
        checkPreconditions();
        vehicleDb.getVehicles(new BusResponseObserver<>("GetVehiclesTask", new Vehicles(), callback));
    }

    public void searchVehicles(Map<String, String> params, Observer<Vehicles> observer) {
        vehicleDb.searchVehicles(params, observer);
    }

    public void upsertVehicle(Vehicle vehicle) {
        CLog.v("VehicleTagsManager", "upsertVehicle " + vehicle);

        vehicleDb.putVehicle(vehicle, new OnNextObserver<Vehicles>() {
            @Override
            public void onNext(Vehicles vehicles) {
                // On success the response carries the returned vehicle list, is marked successful
                // with HTTP 200 and is posted on the bus.
                final AppServerResponse result = new UpsertVehicleResponse(vehicles.vehicles);
                result.isSuccess = true;
                result.httpCode = HttpURLConnection.HTTP_OK;
                BusProvider.getInstance().post(result);
            }

            @Override
            public void onError(final Throwable e) {
                final AppServerResponse result = new UpsertVehicleResponse(null);
                // A server error carries its HTTP code and the exception, and an I/O failure gets
                // httpCode -1. Any other error posts the response with those fields left as the
                // response object set them.
                if (e instanceof AppServerResponseException) {
                    final AppServerResponseException ex = (AppServerResponseException) e;
                    result.httpCode = ex.httpCode;
                    result.errorResult = ex;
                    result.isSuccess = false;
                } else if (e instanceof IOException) {
                    result.httpCode = -1;
                }
                BusProvider.getInstance().post(result);
            }
        });
    }

    public void beginLinkingTag(VehicleTagLinkingListener listener, Long deviceOnlyTimeoutSeconds, String macAddress) {
        getTagLinker().beginLinkingTag(listener, deviceOnlyTimeoutSeconds, macAddress);
    }

    /**
     * gets a list of all the vehicles that are connected to the user
     */
    public void loadLinkedVehicles(final Callback<Vehicles> callback) {
        checkPreconditions();
        // Reads the locally cached vehicles rather than asking the server. The list is wrapped,
        // posted on the bus and then passed to the callback.
        vehicleDb.getCachedVehicles(new OnNextObserver<List<Vehicle>>() {
            @Override
            public void onNext(List<Vehicle> vehicleList) {
                final Vehicles vehicles = new Vehicles(vehicleList);
                BusProvider.getInstance().post(vehicles);
                postCallback(callback, vehicles);
            }
        });
    }

    public void beginLinkingTag(VehicleTagLinkingListener listener, Vehicle vehicle) {
        // Delegates to the three-argument linker overload with null as the third argument.
        getTagLinker().beginLinkingTag(listener, vehicle, null);
    }
}
