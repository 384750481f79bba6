/*
 * Exercises the vehicle and sensor screens of the signed-in app under Robolectric. These cover
 * listing and searching vehicles, ordering and activating sensors, linking a tag found by a
 * Bluetooth LE scan, background tag activation and tracking a tagged vehicle. Each test seeds the
 * default BackendStandIn server's JSON state through appUser, sdkUser or addVehicle, signs in with
 * signIn, and moves through the More tab or showFragment. Results are checked against the server
 * state, the request log and fragments found by tag. appUser and sdkUser call startDefault
 * themselves, so seeding can come before signIn, which calls it again and is expected to get the
 * same server.
 */
package za.co.lantetra.tawuniya;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.app.ActivateTagFragment;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.EnableTagV1ScanFragment;
import com.talvario.ixviria.app.EnableTagV1StartFragment;
import com.talvario.ixviria.app.TabFragment;
import com.talvario.ixviria.app.TagActivationRunningFragment;
import com.talvario.ixviria.app.TagDiagnosticsFragment;
import com.talvario.ixviria.app.VehiclesForActivationFragment;
import com.talvario.ixviria.app.autolink.ActivateTagService;
import com.talvario.sdk.TagConstants;
import com.talvario.sdk.types.Vehicle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.listeners.VehicleActivationEditListener;
import server.BackendStandIn;
import za.co.lantetra.tawuniya.ui.SearchVehiclesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {
    /**
     * The MAC that every advertised tag uses and that the server should then store on the linked
     * vehicle.
     */
    private static final String TAG_MAC = "c4:be:84:00:00:01";
    /**
     * Request log entries take the form of method and path, and count matches them exactly.
     */
    private static final String DASHBOARD = "POST /drive-services/rest/dashboard/main";
    private static final String ORDER = "POST /drive-services/rest/phone-only/order";

    /**
     * Set by signIn, appUser and sdkUser. The helpers that read server state need one of these to
     * have run first.
     */
    private BackendStandIn server;

    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    @Test
    public void addedVehicleIsListedAndFoundBySearch() throws Exception {
        DwApp main = signIn(true);
        addVehicle("KSA 4321", "Work van");

        openMoreRow(main, "Vehicle sensors");
        awaitText(main, "Registration: KSA 4321");
        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchVehiclesActivity search = (SearchVehiclesActivity) AppRun.follow(main);
        EditText text = search.findViewById(R.id.search_vehicles_text);
        // The search filters as the text changes: 4321 matches the added registration, while 9999
        // matches nothing and brings up the empty view.
        text.setText("4321");
        awaitText(search, "Registration: KSA 4321");
        text.setText("9999");
        assertTrue(AppRun.waitFor(() -> search.emptyView.isShown(), 10000));
        assertFalse(AppRun.visibleTexts(search).contains("Registration: KSA 4321"));
    }

    @Test
    public void vehicleDetailShowsTheVehicle() throws Exception {
        DwApp main = signIn(true);
        addVehicle("KSA 4321", "Work van");
        openMoreRow(main, "Vehicle sensors");
        awaitText(main, "Registration: KSA 4321");

        // A tap on the row opens the vehicle's detail, which is recognised by its Link sensor
        // action.
        AppRun.click(main, "Registration: KSA 4321");

        awaitText(main, "Link sensor");
        assertTrue(AppRun.visibleTexts(main).contains("KSA 4321"));
    }

    @Test
    public void orderedSensorReachesTheServerOnce() throws Exception {
        DwApp main = signInPlanholder();
        openMoreRow(main, "Order sensors");

        // The order button first asks for confirmation in an alert dialog, and the dialog's
        // positive button places the order.
        view(main, "OrderSensorsFragment", R.id.orderSensorsButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.waitFor(() -> fragment(main, "OrderSensorSuccessfulFragment") != null, 10000));
        // Exactly one order request must be logged, so a second submit would fail this check.
        assertEquals(1, count(ORDER));
        assertEquals("ORDERED", appUser().get("tagStatus").getAsString());
    }

    @Test
    public void secondOrderIsRefused() throws Exception {
        DwApp main = signInPlanholder();
        openMoreRow(main, "Order sensors");
        // meanwhile the sensor was ordered from another phone of the plan
        synchronized (server.state) {
            // canOrderSensor is switched off after the rewards tab has already stored that
            // ordering is allowed, so only the order request itself can refuse.
            appUser().addProperty("canOrderSensor", false);
        }

        view(main, "OrderSensorsFragment", R.id.orderSensorsButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.waitFor(() -> "Order not placed".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
        assertTrue(fragment(main, "OrderSensorSuccessfulFragment") == null);
    }

    @Test
    public void phoneOnlyUserBecomesTagUser() throws Exception {
        // The app user is marked a tag user on the server, while signIn(false) leaves the SDK user
        // phone-only until activation.
        appUser().addProperty("tagUser", true);
        DwApp main = signIn(false);
        openMoreRow(main, "Activate sensors");

        view(main, "ActivateSensorFragment", R.id.activateSensorButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.waitFor(() -> fragment(main, VehiclesForActivationFragment.TAG) != null, 10000));
        assertTrue(sdkUser().get("tag_user").getAsBoolean());
        // After activation, the account manager must agree with the server that the user now uses
        // tags.
        assertTrue(main.getModel().getAccountManager().isTagUser());
    }

    @Test
    public void tagDiagnosticsWithoutTagsSaysSo() throws Exception {
        DwApp main = signIn(true);

        main.showFragment(TagDiagnosticsFragment.TAG);

        // With no tags linked, the diagnostics screen shows its no-tags layout.
        assertTrue(AppRun.waitFor(() -> fragment(main, TagDiagnosticsFragment.TAG) != null
                && view(main, TagDiagnosticsFragment.TAG, R.id.tagListNoTagsFoundLayout).isShown(), 10000));
    }

    @Test
    public void tagWizardAddsTheVehicleWithItsTag() throws Exception {
        DwApp main = signIn(true);
        BluetoothAdapter adapter = bluetoothOn();
        // The wizard's first fragment is shown directly, and idling runs the fragment transaction
        // before Continue is tapped.
        main.showFragment(EnableTagV1StartFragment.TAG, EnableTagV1StartFragment.newInstance(true));
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.click(main, "Continue");
        EditText registration = (EditText) view(main, "EnableTagV1NicknameFragment", R.id.enableTagNickname);
        View next = view(main, "EnableTagV1NicknameFragment", R.id.enableTagNicknameButton);

        // A registration made only of spaces keeps the next button disabled, while a real
        // registration enables it.
        registration.setText("  ");
        assertFalse(next.isEnabled());
        registration.setText("KSA 4321");
        assertTrue(next.isEnabled());
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.click(main, "Continue");
        assertTrue(AppRun.waitFor(() -> fragment(main, "EnableTagV1ScanFragment") != null, 10000));
        EnableTagV1ScanFragment scan = (EnableTagV1ScanFragment) fragment(main, "EnableTagV1ScanFragment");
        // Company 0 is advertised until the scan list has at least one row.
        advertise(adapter, TAG_MAC, (short) 0, () -> scan.mAdapter.getCount() > 0);
        awaitText(main, "Sensor: " + TAG_MAC + " (not linked)");
        // Tapping the first scanned tag links it. The Sensor linked dialog is then confirmed, and
        // Done returns to the tab screen.
        scan.mListView.performItemClick(scan.mListView.getChildAt(0), 0, 0);
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Sensor linked".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitText(main, "Done");
        AppRun.click(main, "Done");

        assertTrue(AppRun.waitFor(() -> fragment(main, "TabFragment") != null && fragment(main, "TabFragment").isVisible(), 10000));
        // The server must store the tag's MAC on the vehicle the wizard created.
        assertEquals(TAG_MAC, vehicle("KSA 4321").get("tag_mac_address").getAsString());
    }

    @Test
    public void tagActivationRunsInTheBackgroundUntilStopped() throws Exception {
        DwApp main = signIn(true);
        addVehicle("KSA 4321", "Work van");
        bluetoothOn();
        main.showFragment(VehiclesForActivationFragment.TAG);
        assertTrue(AppRun.waitFor(() -> fragment(main, VehiclesForActivationFragment.TAG) != null
                && ((VehiclesForActivationFragment) fragment(main, VehiclesForActivationFragment.TAG)).mAdapter.getCount() > 0, 10000));
        VehiclesForActivationFragment list = (VehiclesForActivationFragment) fragment(main, VehiclesForActivationFragment.TAG);
        // what the row's edit button does (shown where registrations are editable)
        new VehicleActivationEditListener(list).onEdit(list.mAdapter.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        EditText mac = (EditText) view(main, ActivateTagFragment.TAG, R.id.tagTextInputEditText);
        View activate = view(main, ActivateTagFragment.TAG, R.id.activateTag);

        // A MAC missing its last byte leaves the activate button disabled, and the full TAG_MAC
        // enables it.
        mac.setText("c4:be:84:00:00");
        assertFalse(activate.isEnabled());
        mac.setText(TAG_MAC);
        activate.performClick();

        // Activation runs in ActivateTagService, which is started with the MAC and the vehicle's
        // short id from the server state. getLongExtra falls back to 0, so a missing id fails the
        // check.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ActivateTagService.class.getName(), started.getComponent().getClassName());
        assertEquals(TAG_MAC, started.getStringExtra("tag_mac_address"));
        assertEquals(vehicle("KSA 4321").get("short_vehicle_id").getAsLong(), started.getLongExtra("short_vehicle_id", 0));
        assertTrue(AppRun.waitFor(() -> fragment(main, TagActivationRunningFragment.TAG) != null, 10000));
        // Cancelling must stop the same service. The last assert passes whether the running
        // fragment was removed or only hidden.
        view(main, TagActivationRunningFragment.TAG, R.id.cancelActivation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivateTagService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(fragment(main, TagActivationRunningFragment.TAG) != null && fragment(main, TagActivationRunningFragment.TAG).isVisible());
    }

    @Test
    public void linkedTagShowsOnTheVehicle() throws Exception {
        DwApp main = signIn(true);
        addVehicle("KSA 4321", "Work van");
        BluetoothAdapter adapter = bluetoothOn();
        openMoreRow(main, "Vehicle sensors");
        awaitText(main, "Registration: KSA 4321");
        AppRun.click(main, "Registration: KSA 4321");

        AppRun.click(main, "Link sensor");
        // Company 2 is advertised until the confirmation message names the MAC.
        // latestDialogMessage lower-cases that message, and TAG_MAC is already in lower case.
        advertise(adapter, TAG_MAC, (short) 2, () -> latestDialogMessage().contains(TAG_MAC));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertTrue(AppRun.waitFor(() -> fragment(main, "LinkTagSuccessFragment") != null, 15000));
        assertEquals(TAG_MAC, vehicle("KSA 4321").get("tag_mac_address").getAsString());
        // The association must be posted exactly once, and the app user's tagStatus must become
        // LINKED.
        assertEquals(1, count("POST /vitalitydriveservices/restful-services/vehicle/associate"));
        assertEquals("LINKED", appUser().get("tagStatus").getAsString());
    }

    @Test
    public void tagInUseLetsTheUserRecordWithoutASensor() throws Exception {
        DwApp main = signIn(true);
        // the tag is on another customer's vehicle
        server.state.getAsJsonObject("tags").getAsJsonObject("vehicles").getAsJsonArray("seed-user").get(0)
                .getAsJsonObject().addProperty("tag_mac_address", TAG_MAC);
        addVehicle("KSA 4321", "Work van");
        BluetoothAdapter adapter = bluetoothOn();
        openMoreRow(main, "Vehicle sensors");
        awaitText(main, "Registration: KSA 4321");
        AppRun.click(main, "Registration: KSA 4321");

        AppRun.click(main, "Link sensor");
        // the server says the tag is linked already, before the user is asked to confirm it
        advertise(adapter, TAG_MAC, (short) 2, () -> latestDialogTitle().equals("Sensor already in use"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        assertTrue(AppRun.waitFor(() -> fragment(main, "ActivateSensorFragment") != null, 10000));
        assertFalse(sdkUser().get("tag_user").getAsBoolean());
        // get returns null when the vehicle has no tag_mac_address property at all.
        assertTrue(vehicle("KSA 4321").get("tag_mac_address") == null);
    }

    @Test
    public void trackMyVehiclesShowsWhereTheTaggedVehicleWas() throws Exception {
        DwApp main = signIn(true);
        // The vehicle is stored already tagged, and a connection for the tag at a fixed point with
        // the current time is added, so tracking has a recent position to show.
        addVehicle("KSA 4321", "Work van").addProperty("tag_mac_address", TAG_MAC);
        JsonObject connection = new JsonObject();
        connection.addProperty("tag_mac_address", TAG_MAC);
        connection.addProperty("lat", 24.7136);
        connection.addProperty("lon", 46.6753);
        connection.addProperty("epoch", System.currentTimeMillis());
        server.state.getAsJsonObject("tags").getAsJsonArray("connections").add(connection);
        openMoreRow(main, "Vehicle sensors");
        awaitText(main, "Registration: KSA 4321");

        // follow returns the activity this call starts.
        main.showFragment("TrackMyVehiclesActivity");
        Activity track = AppRun.follow(main);

        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(track).contains("KSA 4321"), 10000));
    }

    // helpers

    /**
     * Signs Sara in to the app API as the PIN screens do (a PIN sent to her phone, checked, its
     * token kept), and to the SDK as a tag user or a phone-only user, then starts the program.
     */
    private DwApp signIn(boolean tagUser) throws Exception {
        // The field is set here before sdkUser reads it, and tag_user is set before the SDK signs
        // in.
        server = BackendStandIn.startDefault();
        sdkUser().addProperty("tag_user", tagUser);
        AppRun.openAppSession(server);
        return AppRun.startSignedIn(server, "sara@example.com");
    }

    /**
     * A planholder without a sensor, signed in, who has looked at the rewards tab (which asks the
     * server whether a sensor can be ordered).
     */
    private DwApp signInPlanholder() throws Exception {
        // driverType is set before signIn, and opening tab 2 must then leave canOrderSensors true
        // in SPService.
        appUser().addProperty("driverType", "PLANHOLDER");
        DwApp main = signIn(false);
        openTab(main, 2);
        assertTrue(SPService.getSPService(main).canOrderSensors());
        return main;
    }

    /** Adds a vehicle through the SDK; returns it as the server keeps it. */
    private JsonObject addVehicle(String registration, String nickname) {
        Vehicle vehicle = new Vehicle();
        vehicle.registration = registration;
        vehicle.nickname = nickname;
        // The vehicle is sent through the SDK and the server state is polled until it appears. The
        // object returned lives inside the server state, so changing it changes what the server
        // holds.
        DwApplication.getApplication().getModel().getVehicleTagsManager().upsertVehicle(vehicle);
        assertTrue(AppRun.waitFor(() -> vehicle(registration) != null, 10000));
        return vehicle(registration);
    }

    private JsonObject vehicle(String registration) {
        // The state is locked while every user's vehicle array is walked. The first vehicle with
        // the registration is returned, or null when there is none.
        synchronized (server.state) {
            JsonObject all = server.state.getAsJsonObject("tags").getAsJsonObject("vehicles");
            for (String user : all.keySet()) {
                for (com.google.gson.JsonElement v : all.getAsJsonArray(user)) {
                    if (registration.equals(v.getAsJsonObject().get("registration").getAsString())) {
                        return v.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** Bluetooth switched on, with the permissions a user grants for scanning. */
    private static BluetoothAdapter bluetoothOn() {
        Context context = RuntimeEnvironment.getApplication();
        // Scan and connect permissions are granted and the shadow adapter is enabled, so the app's
        // LE scan can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * The tag near the phone: hands its advertisement (the generic tag UUID with the company's id,
     * an activated tag) to the running LE scans until the condition holds.
     */
    private static void advertise(BluetoothAdapter adapter, String mac, short company, BooleanSupplier until) {
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        System.arraycopy(TagConstants.IXVIRIA_GENERIC_UUID, 0, record, 9, 16);
        // The company value goes in high byte first, so company 2 gives 0 at index 10 and 2 at
        // index 11. These writes come after the UUID copy, which covers indices 9 to 24, so they
        // replace two of its bytes. In the other order the copy would overwrite them.
        record[10] = (byte) (company >> 8);
        record[11] = (byte) company;
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        // The record can only be handed out once the app has registered at least one LE scan
        // callback.
        assertTrue(AppRun.waitFor(() -> !shadowAdapter.getLeScanCallbacks().isEmpty(), 10000));
        // getRemoteDevice is given the MAC in upper case, the form the Android address check
        // accepts.
        BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase());
        assertTrue(AppRun.waitFor(() -> {
            // The callbacks are copied before the loop, since a callback may start or stop scans
            // and change the shadow's list while it is walked.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
                callback.onLeScan(device, -50, record);
            }
            try {
                // Each round hands the record out again and then sleeps 200 ms so the app can act
                // on it, until the condition holds or 15 s pass.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return until.getAsBoolean();
        }, 15000));
    }

    private static String latestDialogTitle() {
        // Returns an empty string while no dialog has been shown, so polling callers can compare
        // without a null check.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static String latestDialogMessage() {
        android.app.Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // The message is lower-cased so that a MAC in it matches TAG_MAC whatever case the app
        // shows.
        return message == null ? "" : String.valueOf(message.getText()).toLowerCase();
    }

    /** Taps a tab and waits for the dashboard answer its screens load. */
    private void openTab(DwApp main, int position) {
        // The dashboard count is taken before the tap, so the wait detects a new request rather
        // than one sent when the app started.
        int before = count(DASHBOARD);
        ((TabFragment) fragment(main, "TabFragment")).tabLayout.getTabAt(position).view.performClick();
        // the pager slides to the tab
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppRun.waitFor(() -> count(DASHBOARD) > before, 10000));
        // A further second on a never-true condition lets the dashboard answer be handled before
        // the caller checks SPService.
        AppRun.waitFor(() -> false, 1000);
    }

    /** Taps the More tab, waits for its list and taps the row. */
    private void openMoreRow(DwApp main, String row) {
        ((TabFragment) fragment(main, "TabFragment")).tabLayout.getTabAt(4).view.performClick();
        // Tab 4 is tapped, and idling for a second lets the pager finish sliding before its list
        // is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitText(main, row);
        AppRun.click(main, row);
    }

    private void awaitText(Activity activity, String text) {
        // On timeout the failure message lists the texts on screen and the server's request log.
        assertTrue("no \"" + text + "\" on screen: " + AppRun.visibleTexts(activity) + " " + server.requestLog,
                AppRun.waitFor(() -> AppRun.visibleTexts(activity).contains(text), 30000));
    }

    private static Fragment fragment(DwApp main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View view(DwApp main, String tag, int id) {
        // This throws a NullPointerException if the fragment is not added or has no view yet, so
        // callers wait for the fragment first.
        return fragment(main, tag).getView().findViewById(id);
    }

    private int count(String request) {
        // requestLog is locked while it is counted, since the server may append to it at the same
        // time.
        synchronized (server.requestLog) {
            return (int) server.requestLog.stream().filter(request::equals).count();
        }
    }

    private JsonObject appUser() throws Exception {
        // Starting the default server here lets tests seed the first app API user before signIn
        // runs.
        server = BackendStandIn.startDefault();
        return server.state.getAsJsonObject("app_api").getAsJsonArray("users").get(0).getAsJsonObject();
    }

    private JsonObject sdkUser() throws Exception {
        server = BackendStandIn.startDefault();
        // The first SDK user in the state is the one signIn marks with tag_user and the tests read
        // back.
        return server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject();
    }
}
