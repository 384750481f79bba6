/*
 * Robolectric tests drive tag linking, the tag connection, the hand-off of tag status and panic
 * notifications against a local backend and shadowed Bluetooth. setUp starts the backend, grants
 * the Bluetooth and location permissions, enables the shadow adapter and initialises the SDK.
 * tearDown clears the static instances by reflection, so each test builds a fresh controller, scan
 * bootstrapper and status manager. Linking tests sign in by PIN, add a vehicle and feed the
 * running LE scan with built advertisements. Connection tests open a GATT link and let TagDevice
 * answer as the tag while forwarding every event to the app's own callback. awaitTicking moves the
 * paused main-looper clock so delayed connection steps come due.
 */
package com.talvario.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;
import com.google.gson.JsonArray;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagTest {
    /**
     * Advertised with state byte 0; the linking test expects this MAC to end up as the vehicle's
     * tagMacAddress, and the connection tests connect to it.
     */
    private static final String ACTIVE_TAG = "c4:be:84:00:00:01";
    /**
     * Advertised with state byte 150, which makes the linker connect to the tag before it asks the
     * user to confirm.
     */
    private static final String NEW_TAG = "c4:be:84:00:00:02";

    private BackendStandIn server;
    private Context context;
    private Model model;
    private BluetoothAdapter adapter;
    /**
     * One listener per test instance; tests match its event strings exactly, so changing their
     * format breaks the assertions.
     */
    private final Linking linking = new Linking();

    /** Records what the linker tells the app. */
    static class Linking implements VehicleTagLinkingListener {
        /**
         * Strings in arrival order, for example "complete 5 c4:be:84:00:00:01" for vehicle id 5.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Only the error from the latest failure is kept.
         */
        VehicleTagLinkingError error;

        @Override
        public void onTagLinkingComplete(long shortVehicleId, String tagMacAddress) {
            events.add("complete " + shortVehicleId + " " + tagMacAddress);
        }

        @Override
        public void onTagLinkingConfirm(String tagMacAddress, boolean canBeep, boolean canBlink) {
            events.add("confirm " + tagMacAddress);
        }

        @Override
        public void onTagLinkingFailed(long shortVehicleId, String tagMacAddress, VehicleTagLinkingError error) {
            this.error = error;
            events.add("failed " + tagMacAddress);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.startDefault();
        context = RuntimeEnvironment.getApplication();
        model = ((DwApplication) context).getModel();
        // Permissions are granted before Sdk.init so that scanning and connecting are allowed from
        // the start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // An enabled adapter lets the linker register LE scan callbacks, which advertise waits
        // for.
        shadowOf(adapter).setEnabled(true);
        // as the recording service does on start
        Sdk.init(context, "TagTest");
    }

    /** Signs in by PIN, as the app does, so the user has vehicles of their own. */
    private void signIn() {
        AtomicReference<RequestPinResponse> pin = new AtomicReference<>();
        model.getAccountManager().requestPin(RequestPinRequest.withEmail("sara@example.com"), pin::set);
        // The response object is not inspected; the test only needs the callback to have fired
        // before it reads the PIN.
        assertTrue(AppRun.waitFor(() -> pin.get() != null, 10000));
        JsonArray outbox = server.state.getAsJsonObject("sdk").getAsJsonArray("outbox");
        // Takes the PIN from the newest outbox entry, so PINs left by earlier requests are
        // ignored.
        String code = outbox.get(outbox.size() - 1).getAsJsonObject().get("pin").getAsString();
        AtomicReference<AuthPinResponse<Profile>> auth = new AtomicReference<>();
        model.getAccountManager().authenticatePin(new AuthPinRequest(code).withEmail("sara@example.com"), auth::set);
        // Waits for both the callback and the model's signed-in state, because either can come
        // first.
        assertTrue(AppRun.waitFor(() -> auth.get() != null && model.isAuthenticated(), 10000));
    }

    /** Signs in and adds a vehicle; returns its short id. */
    private long signInWithVehicle(VehicleTagsManager tags) {
        signIn();
        tags.registerBus();
        Vehicle vehicle = new Vehicle();
        vehicle.registration = "TAG 001";
        vehicle.nickname = "Tagged car";
        tags.upsertVehicle(vehicle);
        // The predicate accepts any vehicle; if several are listed, awaitVehicle keeps the last
        // one in the list.
        return awaitVehicle(tags, v -> true).shortVehicleId;
    }

    @After
    public void tearDown() throws Exception {
        // Both classes keep a static instance; without resetting it, the next test would reuse
        // objects bound to this test's application.
        for (Class<?> c : new Class<?>[] {TagController.class, BtScanBootstraper.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        TagStatusManager.setInstance(null);
        BackendStandIn.stopDefault();
        // The backend is stopped and AppRun reset after the singletons are cleared, so no
        // controller is left pointing at a live backend.
        AppRun.reset();
    }

    @Test
    public void linksScannedTagToVehicle() {
        VehicleTagsManager tags = model.getVehicleTagsManager();
        long vehicleId = signInWithVehicle(tags);

        tags.beginLinkingTag(linking, vehicleId);
        // Keeps advertising until the linker asks to confirm, since it picks a tag only after more
        // than a second of scanning.
        advertise(ACTIVE_TAG, generic((byte) 0x00), () -> linking.events.contains("confirm " + ACTIVE_TAG));
        tags.confirmLinkingTag();

        // Completion reports the vehicle id and the MAC, so both are checked together.
        assertTrue(AppRun.waitFor(() -> linking.events.contains("complete " + vehicleId + " " + ACTIVE_TAG), 10000));
        tags.finishLinkingTag();
        // Confirms on the backend, not just in the listener, by pulling vehicles until one carries
        // the linked MAC.
        awaitVehicle(tags, v -> ACTIVE_TAG.equals(v.tagMacAddress));
    }

    @Test
    public void newTagWithoutChallengeFailsLinking() {
        VehicleTagsManager tags = model.getVehicleTagsManager();
        long vehicleId = signInWithVehicle(tags);

        tags.beginLinkingTag(linking, vehicleId);
        // a new tag (last UUID byte 150) is connected to before the user is asked to confirm
        BluetoothDevice device = adapter.getRemoteDevice(NEW_TAG.toUpperCase());
        // Advertising stops once the app has opened a GATT link to the tag, which is the signal
        // that it will read the auth characteristic.
        advertise(NEW_TAG, generic((byte) 150), () -> !shadowOf(device).getBluetoothGatts().isEmpty());
        // the tag answers reads of its auth characteristic with its flags but no challenge
        new TagDevice(shadowOf(device).getBluetoothGatts().get(0), new byte[] {TagStatus.AUTH_FLAG_INACTIVE_TAG}).connect();
        assertTrue(AppRun.waitFor(() -> linking.events.contains("confirm " + NEW_TAG), 10000));
        tags.confirmLinkingTag();

        assertTrue(AppRun.waitFor(() -> linking.events.contains("failed " + NEW_TAG), 10000));
        // The short auth read surfaces as ERROR_READ_FROM_TAG_FAILED after confirmation, not
        // before.
        assertEquals(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED, linking.error);
        tags.finishLinkingTag();
    }

    @Test
    public void connectedTagStatusReachesStatusManager() {
        connectTag();

        // the connection thread hands the status on just after it sets CONNECTED
        assertTrue(awaitTicking(() -> TagStatusManager.get(context).getConnectedTagSummary() != null, 10000));
        TagSummary summary = TagStatusManager.get(context).getConnectedTagSummary();
        assertEquals(ACTIVE_TAG, summary.mac);
        // The expected counts come from TagDevice.status: 7 is written at offset 108 and 12 at
        // offset 56.
        assertEquals(7, summary.tripCount);
        assertEquals(12, summary.tagConnectionCount);
    }

    @Test
    public void tagPanicReachesSubscribers() {
        List<TagPanicNotification> panics = new ArrayList<>();
        TagController controller = TagController.get(context);
        // Only onNext records anything; errors and completion are ignored, so a failure shows up
        // as a timeout.
        controller.subscribeToTagPanicNotifications(new Observer<TagPanicNotification>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(TagPanicNotification n) {
                panics.add(n);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
        TagDevice tag = connectTag();

        // Delivered straight to the app's callback as an accel notification on the connected link.
        tag.notifyAccel(new byte[] {0x09, 0x01, 0x00});

        assertTrue(awaitTicking(() -> panics.size() == 1, 10000));
        // The notification's data starts with the first byte of the accel packet.
        assertEquals(0x09, panics.get(0).data[0]);
    }

    // helpers

    /**
     * Pulls the user's vehicles until one matches (a pull answers from the HTTP cache first, then
     * from the server) and returns it.
     */
    private Vehicle awaitVehicle(VehicleTagsManager tags, Predicate<Vehicle> match) {
        AtomicReference<Vehicle> found = new AtomicReference<>();
        // At most 10 pulls, each waiting up to 2 s, so about 20 s before assertNotNull fails;
        // repeated pulls get past a stale cached answer.
        for (int attempt = 0; attempt < 10 && found.get() == null; attempt++) {
            tags.pullVehicles(Delay.NONE, new QueuedNetworkCallback<Vehicles>() {
                @Override
                public void post(Vehicles vehicles) {
                    // A response with no vehicle list is treated as no match, and the loop pulls
                    // again.
                    if (vehicles.vehicles != null) {
                        for (Vehicle v : vehicles.vehicles) {
                            if (match.test(v)) {
                                // Every match overwrites the previous one, so the last matching
                                // vehicle in the response wins.
                                found.set(v);
                            }
                        }
                    }
                }
            });
            AppRun.waitFor(() -> found.get() != null, 2000);
        }
        assertNotNull(found.get());
        return found.get();
    }

    /**
     * Hands the advertisement to the running LE scan until the condition holds (the linker picks a
     * tag only after it has scanned for more than a second).
     */
    private void advertise(String mac, byte[] record, BooleanSupplier until) {
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        // The linker must have started its scan before any advertisement can be delivered.
        assertTrue(AppRun.waitFor(() -> !shadowAdapter.getLeScanCallbacks().isEmpty(), 10000));
        BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase());
        assertTrue(AppRun.waitFor(() -> {
            // Iterates over a copy so the callback list can change while the callbacks run.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
                callback.onLeScan(device, -50, record);
            }
            // 200 ms between rounds gives about 75 rounds within the 15 s limit, which is enough
            // to pass the linker's one-second minimum scan.
            sleep(200);
            return until.getAsBoolean();
        }, 15000));
    }

    /**
     * An advertisement with the generic tag UUID (company 2) at bytes 9 to 24; the last UUID byte
     * carries the tag's state.
     */
    private static byte[] generic(byte state) {
        // 31 bytes, the size of a legacy BLE advertisement; bytes 3 to 8 stay zero.
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        System.arraycopy(TagConstants.IXVIRIA_GENERIC_UUID, 0, record, 9, 16);
        // These writes must follow the arraycopy, because they overwrite bytes inside the copied
        // UUID.
        record[10] = 0;
        record[11] = 2;
        // Byte 24 is the last UUID byte; 0 gives the active tag and 150 the new tag in these
        // tests.
        record[24] = state;
        return record;
    }

    /** Starts a connection to the tag the way a sensed tag starts one and lets the tag answer. */
    private TagDevice connectTag() {
        // tags are used for a signed-in user whose drive detector is the tag (a server setting)
        signIn();
        // commit writes synchronously, so the setting is in place before TagController reads it.
        Sp.get(context).edit().putString("active_drive_detector", DriveDetectorType.TAG.name()).commit();
        TagController controller = TagController.get(context);
        // Starts the connection through the controller's handler directly, with no scan involved.
        controller.handler.startTagConnection(ACTIVE_TAG);
        BluetoothDevice device = adapter.getRemoteDevice(ACTIVE_TAG.toUpperCase());
        assertTrue(awaitTicking(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 10000));
        // an open, activated tag: its auth characteristic reads flags 0 and a challenge
        TagDevice tag = new TagDevice(shadowOf(device).getBluetoothGatts().get(0), new byte[17]);
        tag.connect();
        // The link is CONNECTED only after the app has worked through discovery and the auth read,
        // which is why this limit is 20 s.
        assertTrue(awaitTicking(() -> controller.getConnectionState() == TagConnectionState.CONNECTED, 20000));
        return tag;
    }

    /**
     * Waits while the paused clock moves on in small steps, so the delayed steps of the tag
     * connection (its handler thread runs on the same clock) come due.
     */
    private static boolean awaitTicking(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in real time; for example, 10000 ms becomes 10^10 ns.
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Moves the paused main clock 50 ms per round, then sleeps 10 ms of real time so
            // background threads can act.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
        return true;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the sleep simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The tag on the other end of a GATT connection: its service with the command, auth, accel and
     * log characteristics, answering log requests (TagLogTransfer's frames) with its status block.
     */
    static class TagDevice extends BluetoothGattCallback {
        /**
         * The GATT link that the app opened to this tag.
         */
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        /**
         * The callback the app registered; the constructor replaces it with this object and
         * forwards every event to it.
         */
        final BluetoothGattCallback app;
        /**
         * All four characteristics can be read, written and notified, so any operation the app
         * tries on them is allowed.
         */
        final BluetoothGattCharacteristic command = characteristic(TagStatus.TAG_STREAM_CTRL_UUID);
        final BluetoothGattCharacteristic auth = characteristic(TagStatus.TAG_AUTH_UUID);
        final BluetoothGattCharacteristic accel = characteristic(TagStatus.TAG_ACCEL_NOTIFY_UUID);
        final BluetoothGattCharacteristic log = characteristic(TagStatus.TAG_RDNOTIFY_UUID);

        TagDevice(BluetoothGatt gatt, byte[] authValue) {
            this.gatt = gatt;
            this.shadow = shadowOf(gatt);
            // Must be read before setGattCallback below replaces it, or forwarding would call this
            // object recursively.
            this.app = shadow.getGattCallback();
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(TagStatus.TAG_SERVICE_UUID),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Each characteristic is added to the one service and allowed to notify in the shadow.
            for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {command, auth, accel, log}) {
                service.addCharacteristic(c);
                shadow.allowCharacteristicNotification(c);
            }
            // The app's read of the auth characteristic returns this value.
            auth.setValue(authValue);
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(this);
        }

        private static BluetoothGattCharacteristic characteristic(String uuid) {
            return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        }

        void connect() {
            // Fires the shadow's connection callbacks, which arrive here and are passed on to the
            // app.
            shadow.notifyConnection(gatt.getDevice().getAddress());
        }

        void notifyAccel(byte[] packet) {
            accel.setValue(packet);
            // Calls the app's callback directly, as a tag notification would.
            app.onCharacteristicChanged(gatt, accel);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            // Only STARTSEND commands with at least 2 bytes get an answer; value[1] names the
            // stream, and only OBJECT_USAGE_COUNTS carries the status block, while other streams
            // get an empty body.
            if (c == command && value.length >= 2 && value[0] == TagStatus.TAG_COMMAND_STARTSEND) {
                log.setValue(frame(value[1], value[1] == TagStatus.OBJECT_USAGE_COUNTS ? status(g) : new byte[0]));
                // The log notification reaches the app before its write callback, so the data is
                // already there when the write completes.
                app.onCharacteristicChanged(g, log);
            }
            app.onCharacteristicWrite(g, c, status);
        }

        /** A TagLogTransfer answer: stream, offset 0, nothing after, CRC-16, data. */
        private static byte[] frame(byte stream, byte[] data) {
            // 11 header bytes (1 stream, 4 offset, 4 more, 2 CRC) plus the data; a 120-byte status
            // block gives 131 bytes, little-endian.
            ByteBuffer b = ByteBuffer.allocate(11 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            b.put(stream).putInt(0).putInt(0).putShort((short) TagLogTransfer.crc16(data)).put(data);
            return b.array();
        }

        /** A version-1 status block: hardware 3.0, 12 connections, 7 trips. */
        private static byte[] status(BluetoothGatt g) {
            // Absolute puts into a zero-filled 120-byte buffer; any offset not written stays zero.
            ByteBuffer b = ByteBuffer.allocate(120).order(ByteOrder.LITTLE_ENDIAN);
            b.putShort(0, (short) 1).putShort(2, (short) 4).putShort(4, (short) 2);
            // The MAC comes from the device address and goes into bytes 6 to 11; for example "C4"
            // parses to 196, which is stored as byte -60.
            String[] mac = g.getDevice().getAddress().split(":");
            for (int i = 0; i < 6; i++) {
                b.put(6 + i, (byte) Integer.parseInt(mac[i], 16));
            }
            // Read back as tagConnectionCount, which the status test asserts is 12.
            b.putInt(56, 12);
            b.put(69, TagStatus.TAG_ACTIVATION_ACTIVATED);
            b.putShort(82, (short) 3);
            // Read back as tripCount, which the status test asserts is 7.
            b.putInt(108, 7);
            return b.array();
        }
    }
}
