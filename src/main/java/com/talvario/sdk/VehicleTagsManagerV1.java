/*
 * An older tag and vehicle API. It runs AppServer tasks for tag link state, setting a vehicle's
 * tag and adding or updating vehicles, and it scans for nearby Bluetooth LE tags. startTagScan
 * builds the list of UUIDs to match, then starts a duty-cycle thread that turns LE scanning on and
 * off until it is interrupted. The TagLeScanner callback compares each advertisement's UUID with
 * that list and passes matches to postScannedTag. The scan fields and the thread are shared under
 * the instance lock, and stopTagScan clears them so that late results are dropped.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.ScannedTagV1;
import com.talvario.sdk.types.ScannedTagsV1;
import com.talvario.sdk.types.SetVehicleTagV1Request;
import com.talvario.sdk.types.SetVehicleTagV1Response;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.UpsertVehicleV1Request;
import com.talvario.sdk.types.UpsertVehicleV1Response;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Methods and callbacks related to vehicle tags.
 */
public class VehicleTagsManagerV1 extends AbstractManager {

    /**
     * When true, scan events are logged at info level instead of verbose.
     */
    public static boolean DEBUG = false;

    private Thread dutyCycleThread;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Each entry is compared byte by byte with 16 bytes of every scan record.
     */
    private List<byte[]> companyUuids;
    private TagLeScanner scanCallback;
    /**
     * Null when no scan is running; postScannedTag treats null as a finished scan and drops the
     * tag.
     */
    private ScannedTagsV1 scannedTags;

    /**
     * @exclude
     */
    public VehicleTagsManagerV1(Model model) {
        super(model);
    }

    /**
     * Query the AppServer for the link state of a tag.
     *
     * @param request  The request object containing the MAC address of the tag
     * @param callback The callback to receive the result from the server
     */
    @Deprecated
    public void getTagsLinkState(TagsLinkStateRequest request, QueuedNetworkCallback<TagsLinkStateResponse> callback) {
        // Check server for a connection on the tag
        GetTagsLinkStateTask task = new GetTagsLinkStateTask(request, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Starts scanning for nearby tags
     *
     * @param reportProconnectedTag If true, look up the link state of each spotted tag and post the collected
     *                              scanned tags; otherwise post each spotted tag directly
     * @return true if scanning has started, false if failed to start due to Bluetooth unavailable
     */
    @Deprecated
    public boolean startTagScan(boolean reportProconnectedTag) {
        CLog.i("VehicleTagsManagerV1", "startTagScan");
        // The list is rebuilt on every start. The generic UUID comes first, then one UUID per
        // configured company id, then one more when the app check below passes.
        companyUuids = new ArrayList<byte[]>();
        companyUuids.add( TagConstants.IXVIRIA_GENERIC_UUID );
        List<Short> tagCompanyIds = getModel().getConfiguration().getTagCompanyIds();
        if( tagCompanyIds != null ) {
            for (Short id : tagCompanyIds) {
                byte[] uuid = TagUtils.getCompanyUuid(id);
                companyUuids.add(uuid);
                CLog.i( "VehicleTagsManagerV1",
                        "startScanning: tag_company_id=" + id + " uuid=" + StringUtils.getHex(uuid));
            }
        }
        if (TagUtils.isDiscoveryInsureApp(getModel().getContext())) {
            companyUuids.add( TagConstants.DI_UUID );
        }

        synchronized (this) {
            // The old thread is interrupted and stops its own scan with the adapter and callback
            // it captured, so only the new thread keeps scanning.
            if (dutyCycleThread != null) {
                dutyCycleThread.interrupt();
            }
            scannedTags = new ScannedTagsV1();

            scanCallback = new TagLeScanner(reportProconnectedTag);
            bluetoothAdapter = TagUtils.getAdapter(getModel().getContext());
            // Returns false with no thread started, although scannedTags and scanCallback have
            // already been replaced.
            if (bluetoothAdapter == null) {
                return false;
            }
            dutyCycleThread = new Thread(new DutyCycleRunnable());
            dutyCycleThread.start();
        }
        // A tag already connected through the service manager is posted at once as activated,
        // without waiting for the scan to see it.
        String connectedTagMac = model.getServiceManager().getConnectedTagMacAddress();
        if( connectedTagMac != null ) {
            CLog.v("VehicleTagsManagerV1","posting connected tag " + connectedTagMac);
            postScannedTag(connectedTagMac, true, reportProconnectedTag);
        }

        return true;
    }

    /**
     * Stops scanning for tags
     */
    @Deprecated
    public void stopTagScan() {
        CLog.i("VehicleTagsManagerV1", "stopTagScan");
        synchronized (this) {
            // The fields are cleared under the lock, so postScannedTag and any link-state response
            // still in flight see null and drop their tags.
            dutyCycleThread.interrupt();
            bluetoothAdapter.stopLeScan(scanCallback);
            scanCallback = null;
            scannedTags = null;
        }
    }

    /**
     * Set the current active tag or remove the active tag for a vehicle
     */
    @Deprecated
    public void setVehicleTag(SetVehicleTagV1Request request, QueuedNetworkCallback<SetVehicleTagV1Response> callback) {
        checkPreconditions();
        SetVehicleTagTask task = new SetVehicleTagTask(request, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Adds or updates a vehicle.
     */
    @Deprecated
    public void upsertVehicle(boolean isUpdate, UpsertVehicleV1Request upsertVehicleRequest, QueuedNetworkCallback<UpsertVehicleV1Response> callback) {
        UpsertVehicleTask task = new UpsertVehicleTask(isUpdate, upsertVehicleRequest, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    /**
     * Posts a spotted tag. When isFromScan is set, the tag's link state is looked up first and the tag
     * is added to the scanned tags.
     */
    public void postScannedTag(final String scannedTag, final boolean activated, boolean isFromScan) {
        // In report mode the lock guards only the checks: tags arriving after stopTagScan are
        // dropped, and the network lookup runs outside the lock.
        if (isFromScan) {
            synchronized (this) {
                if (scannedTags == null) {
                    logScanEvent("Finished scanning, so dropping " + scannedTag);
                    return;
                }

                // A tag already in the collection is not looked up again.
                if (scannedTags.contains(scannedTag)) {
                    logScanEvent("Scanned tag list already contains " + scannedTag);
                    return;
                }
            }

            TagsLinkStateRequest tagsLinkStateRequest = new TagsLinkStateRequest(scannedTag);

            getTagsLinkState(tagsLinkStateRequest, new NetworkCallback<TagsLinkStateResponse>() {
                @Override
                public void post(TagsLinkStateResponse result) {
                    if (result.isSuccess) {
                        // Nickname and registration come from the locally stored vehicle for this
                        // tag, if there is one; otherwise they stay null.
                        VehicleDb vehicleDb = VehicleDb.get(model.getContext());
                        Vehicle v = vehicleDb.getVehicle(scannedTag);
                        String nickname = null;
                        String registration = null;
                        if (v != null) {
                            nickname = v.nickname;
                            registration = v.registration;
                        }

                        // The link state is taken from the first entry of the response's tags,
                        // since the request names a single tag.
                        final ScannedTagV1 scannedTaggy = new ScannedTagV1(scannedTag,
                                activated,
                                result.tags.get(0).isLinked,
                                nickname,
                                registration);
                        logScanEvent("scannedTag=" + scannedTaggy);
                        // Checked again under the lock because stopTagScan may have run while the
                        // request was in flight.
                        synchronized (VehicleTagsManagerV1.this) {
                            if (scannedTags == null) {
                                logScanEvent("Finished scanning after network response, so dropping " + scannedTag);
                            } else {
                                scannedTags.add(scannedTaggy);
                                // The whole collection is posted each time, so bus listeners
                                // receive every tag found so far.
                                BusProvider.getInstance().post(scannedTags);
                            }
                        }
                    } else {
                        CLog.w(NetworkCallback.TAG, "getTagsLinkState failed " + result);
                    }
                }
            });
        } else {
            //otherwise just send tag out
            ScannedTagV1 scannedTaggy = new ScannedTagV1(scannedTag, activated, null, null, null);
            BusProvider.getInstance().post(scannedTaggy);
        }
    }

    private void logScanEvent(String text) {
        if (DEBUG) {
            CLog.i("VehicleTagsManagerV1", text);
        } else {
            CLog.v("VehicleTagsManagerV1", text);
        }
    }

    public class DutyCycleRunnable implements Runnable {

        @Override
        public void run() {
            Thread.currentThread().setName("BluetoothDutyCycleThread");
            BluetoothAdapter adapter;
            TagLeScanner callback;
            // The adapter and callback are captured once, so this thread keeps its own pair even
            // after a new scan replaces the fields.
            synchronized (VehicleTagsManagerV1.this) {
                adapter = bluetoothAdapter;
                callback = scanCallback;
            }
            try {
                // Starters and stoppers interrupt while holding the same lock. An interrupt
                // therefore either ends the loop before scanning restarts or lands during one of
                // the sleeps.
                while (!Thread.interrupted()) {
                    synchronized (VehicleTagsManagerV1.this) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        logScanEvent("BluetoothDutyCycleThread on");
                        adapter.startLeScan(callback);
                    }
                    // Each cycle scans for 14 seconds and pauses for 1 second, 15 seconds in all.
                    Thread.sleep(14 * 1000);

                    logScanEvent("BluetoothDutyCycleThread off");
                    adapter.stopLeScan(callback);
                    Thread.sleep(1 * 1000);
                }
            } catch (InterruptedException e) {
                CLog.v("VehicleTagsManagerV1", "BluetoothDutyCycleThread " + e.getMessage());
                adapter.stopLeScan(callback);
            }
        }
    }

    public class TagLeScanner implements BluetoothAdapter.LeScanCallback {

        public final Set<String> seenUnmatchedAddresses = new HashSet<String>();
        public final boolean reportProconnectedTag;

        public TagLeScanner(boolean reportProconnectedTag) {
            this.reportProconnectedTag = reportProconnectedTag;
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // Addresses are lowercased with the US locale, so one device always gives the same key
            // whatever the default locale.
            String deviceAddress = device.getAddress().toLowerCase(Locale.US);
            final int UUID_OFF = 9;  // offset of UUID in scanRecord

            // check the LinkMe UUID first
            boolean isLinkMe = true;
            // Bytes 9 to 24 of the record are compared with the fixed UUID; the company list is
            // checked only when this comparison fails.
            for (int i = 0; i < 16; i++) {
                if (scanRecord[i + UUID_OFF] != TagConstants.LINKME_UUID[i]) {
                    isLinkMe = false;
                    break;
                }
            }

            boolean match = false;
            if (!isLinkMe) {
                // then the company UUIDs
                for (byte[] uuidToMatch : companyUuids) {
                    match = true;
                    for (int i = 0; i < 16; i++) {
                        if (scanRecord[i + UUID_OFF] != uuidToMatch[i]) {
                            match = false;
                            break;
                        }
                    }
                    if (match) {
                        break;
                    }
                }
            }

            if (match || isLinkMe) {
                // Activation is read from the last UUID byte, at offset 9 + 15 = 24, by comparing
                // it with a fixed value.
                boolean activated = (scanRecord[UUID_OFF + 15] == -107);
                logScanEvent("Spotted tag " + deviceAddress + " with activation state " + activated);

                postScannedTag(deviceAddress, activated, reportProconnectedTag);
            } else if (seenUnmatchedAddresses.contains(deviceAddress)) {
                CLog.d("VehicleTagsManagerV1", "Did not match");
            } else {
                logScanEvent(deviceAddress + " did not match");
                seenUnmatchedAddresses.add(deviceAddress);
            }
        }
    }

    public class GetTagsLinkStateTask extends AppServerAsyncTask<TagsLinkStateRequest, TagsLinkStateResponse> {
        public static final String TAG = "GetTagsLinkStateTask";

        public GetTagsLinkStateTask(TagsLinkStateRequest request, QueuedNetworkCallback<TagsLinkStateResponse> callback, Model model) {
            // Posts to the v3 link-state endpoint; the Gson type tokens give the request and
            // response types for serialization.
            super(AppServerAsyncTask.HttpMethod.POST, "/mobile/v3/get_tags_link_state", request,
                    new TypeToken<TagsLinkStateRequest>() {
                    }.getType(),
                    new TypeToken<TagsLinkStateResponse>() {
                    }.getType(),
                    callback, TAG, model);
        }
    }

    public class SetVehicleTagTask extends AppServerAsyncTask<SetVehicleTagV1Request, SetVehicleTagV1Response> {
        private static final String TAG = "SetVehicleTagTask";
        public final SetVehicleTagV1Request request;

        public SetVehicleTagTask(SetVehicleTagV1Request request, QueuedNetworkCallback<SetVehicleTagV1Response> callback, Model model) {
            super(AppServerAsyncTask.HttpMethod.POST, "/mobile/v3/set_vehicle_tag", request,
                    new TypeToken<SetVehicleTagV1Request>() {
                    }.getType(),
                    new TypeToken<SetVehicleTagV1Response>() {
                    }.getType(),
                    callback, TAG, model);
            this.request = request;
        }

        @Override
        public void doInBackgroundEndCallback(SetVehicleTagV1Response result) {
            // After a successful set a Syncher sync is started; its outcome is only logged.
            if (result.isSuccess) {
                CLog.i(TAG, "SUCCESS: " + request);

                Context c = model.getContext();
                Syncher syncher = Syncher.get(c);
                syncher.sync(new SyncCallback() {
                    @Override
                    public void finished(boolean needsReschedule) {
                        CLog.i(TAG, "sync finished needsReschedule=" + needsReschedule);
                    }
                });
            } else {
                CLog.i(TAG, "FAILED: " + request);
            }
        }
    }

    public class UpsertVehicleTask extends AppServerAsyncTask<UpsertVehicleV1Request, UpsertVehicleV1Response> {
        public final UpsertVehicleV1Request request;

        public UpsertVehicleTask(boolean isUpdate, UpsertVehicleV1Request request, QueuedNetworkCallback<UpsertVehicleV1Response> callback, Model model) {
            // isUpdate picks the endpoint: true posts to update_vehicle and false posts to
            // add_vehicle.
            super(AppServerAsyncTask.HttpMethod.POST, (isUpdate) ? "/mobile/v3/update_vehicle" : "/mobile/v3/add_vehicle", request, new TypeToken<UpsertVehicleV1Request>() {
                    }.getType(),
                    new TypeToken<UpsertVehicleV1Response>() {
                    }.getType(),
                    callback, "UpsertVehicleTask", model);
            this.request = request;
        }

        @Override
        public void onPostExecuteCallback(UpsertVehicleV1Response result) {
            // As with SetVehicleTagTask, success starts a sync whose outcome is only logged, but
            // here it happens in onPostExecuteCallback.
            if (result.isSuccess) {
                CLog.i("UpsertVehicleTask", "SUCCESS: " + request);

                Syncher syncher = Syncher.get(model.getContext());
                syncher.sync(new SyncCallback() {
                    @Override
                    public void finished(boolean needsReschedule) {
                        CLog.i("UpsertVehicleTask", "sync finished needsReschedule=" + needsReschedule);
                    }
                });
            } else {
                CLog.i("UpsertVehicleTask", "FAILED: " + request);
            }
        }
    }
}
