/*
 * Robolectric tests of the program's background work: push data messages that reach
 * DwPushMessageIntentService through Firebase's receiver, and the ActivateTagService Bluetooth
 * scan that links a tag to a car. Tests that need a backend start BackendStandIn and sign in
 * through AppRun, then poll with AppRun.waitFor, which idles the main looper between checks so
 * posted work can run. tearDown destroys any activation service, clears the SDK's tag singletons,
 * stops the default server and calls AppRun.reset, so no test inherits another's state.
 */
package za.co.lantetra.tawuniya;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.app.DwPushMessageIntentService;
import com.talvario.ixviria.app.autolink.ActivateTagService;
import com.talvario.sdk.TagConstants;
import com.talvario.sdk.VehicleTagsManager;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppBackgroundJobsTest {
    private static final String EMAIL = "sara@example.com";
    private static final String TAG_MAC = "c4:be:84:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Set only by the activation test, so tearDown's service cleanup runs only after that test.
     */
    private ServiceController<ActivateTagService> activation;

    @After
    public void tearDown() throws Exception {
        if (activation != null) {
            // ends the service's wait for linking callbacks
            activation.destroy();
            // the SDK's tag singletons hold this test's application
            for (String name : new String[] {"com.talvario.sdk.TagController", "com.talvario.sdk.BtScanBootstraper"}) {
                // Reflection throws if either class or its instance field is absent, which fails
                // the teardown rather than leaving a singleton behind.
                Field instance = Class.forName(name).getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        }
        // The server stops before AppRun.reset, which also stops the SDK's workers and clears its
        // singletons.
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** A GROUP_MEMBER_JOINED push only raises the flag that makes the dashboard ask for a rating. */
    @Test
    public void groupMemberJoinedPushRaisesTheRateAppFlagWithoutANotification() throws Exception {
        push("target_view", "GROUP_MEMBER_JOINED", "custom_text", "Thabo joined your group");

        // The service handles the push asynchronously, so the flag is polled for up to five
        // seconds rather than read once.
        assertTrue(AppRun.waitFor(() -> SPService.getSPService(app).isRateAppPushReceived(), 5000));
        // Zero posted notifications shows this push type raises no notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** A push naming a page shows its text; the tap opens DwApp on that page. */
    @Test
    public void targetViewPushShowsItsTextAndItsTapOpensThatPage() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        AppRun.startSignedIn(server, EMAIL);

        // The note_id value becomes the notification's id, which is why the lookups below use
        // 45015.
        push("target_view", "help", "custom_text", "Questions about your score? We can help.", "note_id", "45015");

        assertTrue(AppRun.waitFor(() -> shadowOf(notifications).getNotification(45015) != null, 5000));
        Notification notification = shadowOf(notifications).getNotification(45015);
        assertEquals("Questions about your score? We can help.", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        @SuppressWarnings("unchecked")
        android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(tap.getComponent(), 0);
        Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(info.targetActivity);
        FragmentActivity opened = (FragmentActivity) Robolectric.buildActivity(target, tap).setup().get();
        assertTrue(AppRun.waitFor(() -> opened.getSupportFragmentManager().findFragmentByTag("HelpFragment") != null, 5000));
    }

    /**
     * The activation service keeps scanning while the tag is not found, then shows the
     * server's refusal of a tag linked elsewhere; its tap brings DwApp the extras onNewIntent shows
     * as the in-use dialog.
     */
    @Test
    public void activationRetriesThenShowsTagInUseWhoseTapOpensTheDialog() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // the tag is on another driver's car
        server.state.getAsJsonObject("tags").getAsJsonObject("vehicles").getAsJsonArray("seed-user").get(0)
                .getAsJsonObject().addProperty("tag_mac_address", TAG_MAC);
        DwApp main = AppRun.startSignedIn(server, EMAIL);
        // Scanning needs these permissions and an enabled adapter, so both are set before the
        // service starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Vehicle car = addVehicle(main.getModel().getVehicleTagsManager());

        main.startActivationService(1001L, car.vehicleId, car.shortVehicleId, TAG_MAC);
        // Robolectric only records the start request; the service is built by hand from that
        // intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ActivateTagService.class.getName(), start.getComponent().getClassName());
        // Kept in the field so tearDown can destroy it even when an assertion below fails.
        activation = Robolectric.buildService(ActivateTagService.class, start).create().startCommand(0, 1);
        assertTrue(AppRun.waitFor(() -> shadowOf(notifications).getNotification(235) != null, 5000));

        // nothing answers the first scan: the service scans again
        ShadowBluetoothAdapter bluetooth = shadowOf(adapter);
        assertTrue(AppRun.waitFor(() -> !bluetooth.getLeScanCallbacks().isEmpty(), 10000));
        // Remembering the first scan's callback lets the next wait tell a new scan from the same
        // one still running.
        BluetoothAdapter.LeScanCallback firstScan = bluetooth.getLeScanCallbacks().iterator().next();
        assertTrue(AppRun.waitFor(() -> !bluetooth.getLeScanCallbacks().isEmpty()
                && !bluetooth.getLeScanCallbacks().contains(firstScan), 20000));
        // getRemoteDevice rejects addresses with lowercase hex digits, so the constant is
        // upper-cased.
        BluetoothDevice tag = adapter.getRemoteDevice(TAG_MAC.toUpperCase());
        assertTrue(AppRun.waitFor(() -> {
            // The advertisement is fed again on every poll, over a copy of the callbacks, because
            // a callback may stop or restart the scan and change the live set while it is
            // iterated.
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(bluetooth.getLeScanCallbacks())) {
                scan.onLeScan(tag, -50, activeTagAdvertisement());
            }
            return shadowOf(notifications).getNotification(236) != null;
        }, 15000));

        // Notification 236 is polled above until it appears, so this lookup is not null.
        Notification error = shadowOf(notifications).getNotification(236);
        assertEquals(app.getString(R.string.tag_activation_already_in_use), shadowOf(error).getContentText().toString());
        Intent tap = shadowOf(error.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra(ActivateTagService.TAG_ALREADY_IN_USE, false));
        // DwApp is on top and single-top, so the tap arrives as a new intent
        main.onNewIntent(tap);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.activation_in_use_error_title), shadowOf(dialog).getTitle().toString());
    }

    /**
     * Delivers a data message as Play services does: an ordered broadcast to Firebase's receiver,
     * which hands it to the service the manifest declares for MESSAGING_EVENT.
     */
    private void push(String... data) {
        // A message id built from System.nanoTime keeps successive pushes distinct.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("from", "1234567890")
                .putExtra("google.message_id", "0:" + System.nanoTime());
        // The varargs are key/value pairs: an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // Play services holds the permission the receiver asks of its senders
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // A null receiver permission means the broadcast itself asks nothing of its receivers.
        app.sendOrderedBroadcast(message, null);

        ComponentName messaging = new ComponentName(app, DwPushMessageIntentService.class);
        AtomicReference<Intent> event = new AtomicReference<>();
        // Every recorded service start is drained on each poll and only the one for the messaging
        // service is kept, so other starts the broadcast causes do not stop the search.
        assertTrue(AppRun.waitFor(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (messaging.equals(started.getComponent())) {
                    event.set(started);
                }
            }
            return event.get() != null;
        }, 5000));
        // Robolectric records but does not run started services, so the messaging service is
        // created and given its start command here.
        Robolectric.buildService(DwPushMessageIntentService.class, event.get()).create().startCommand(0, 1);
    }

    /** Adds a car as the vehicles screen does and waits until the SDK lists it. */
    private static Vehicle addVehicle(VehicleTagsManager tags) {
        tags.registerBus();
        Vehicle vehicle = new Vehicle();
        vehicle.registration = "CA 12345";
        vehicle.nickname = "Sara's car";
        tags.upsertVehicle(vehicle);
        AtomicReference<Vehicle> found = new AtomicReference<>();
        // Up to ten pulls, each waited on for two seconds, so a car the server lists late is still
        // found; the loop stops at the first match.
        for (int attempt = 0; attempt < 10 && found.get() == null; attempt++) {
            tags.pullVehicles(Delay.NONE, new QueuedNetworkCallback<Vehicles>() {
                @Override
                public void post(Vehicles vehicles) {
                    if (vehicles.vehicles != null) {
                        for (Vehicle v : vehicles.vehicles) {
                            // Matched by registration because the upserted Vehicle has no id until
                            // the server returns it.
                            if ("CA 12345".equals(v.registration)) {
                                found.set(v);
                            }
                        }
                    }
                }
            });
            // The result is ignored; the loop condition rechecks found.
            AppRun.waitFor(() -> found.get() != null, 2000);
        }
        // Fails the test if no pull listed the car within the ten attempts.
        assertNotNull(found.get());
        return found.get();
    }

    /** An active tag's advertisement: the generic tag UUID of company 2, state byte 0. */
    private static byte[] activeTagAdvertisement() {
        // A fixed 31-byte advertisement record.
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        System.arraycopy(TagConstants.IXVIRIA_GENERIC_UUID, 0, record, 9, 16);
        // These writes follow the copy on purpose: they overwrite bytes the copied UUID filled at
        // offsets 10, 11 and 24.
        record[10] = 0;
        record[11] = 2;
        record[24] = 0;
        return record;
    }
}
