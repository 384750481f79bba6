/*
 * Runs the SDK's trip recording against the server with a signed-in user: DwService is created,
 * drive starts and stops are sent as local broadcasts, GPS fixes are fed as location broadcasts,
 * and the tests then read the server's JSON state to see what was uploaded. Other tests cover
 * event upload retries, Wi-Fi-only trip upload and standby. setUp signs in before every test, and
 * tearDown destroys the service only when a test created it.
 */
package com.talvario.sdk;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwService;
import com.talvario.ixviria.util.new_panic_flow.PanicAlertLocationOnly;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.TripList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private static final String EMAIL = "sara@example.com";

    private BackendStandIn server;
    private Context context;
    private Model model;
    private ServiceController<DwService> service;

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.startDefault();
        context = RuntimeEnvironment.getApplication();
        model = ((DwApplication) context).getModel();
        // Location and activity recognition permissions are granted and the GPS provider is
        // enabled up front, so recording has what Robolectric would otherwise leave missing.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        signIn();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /**
     * Signs in as a user would: asks for a PIN by email, reads the PIN the server put last in its
     * outbox, and authenticates with it; each step waits up to 10 s for its callback.
     */
    private void signIn() {
        AtomicReference<RequestPinResponse> pinSent = new AtomicReference<>();
        model.getAccountManager().requestPin(RequestPinRequest.withEmail(EMAIL), pinSent::set);
        assertTrue(AppRun.waitFor(() -> pinSent.get() != null, 10000));
        JsonArray outbox = server.state.getAsJsonObject("sdk").getAsJsonArray("outbox");
        String pin = outbox.get(outbox.size() - 1).getAsJsonObject().get("pin").getAsString();
        AtomicReference<AuthPinResponse<Profile>> signedIn = new AtomicReference<>();
        model.getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(EMAIL), signedIn::set);
        assertTrue(AppRun.waitFor(() -> signedIn.get() != null, 10000));
        assertTrue(model.isAuthenticated());
    }

    private void startService() {
        // Only create() runs, so the service's onCreate sets it up; tests that never call this
        // leave service null, which tearDown checks before destroying.
        service = Robolectric.buildService(DwService.class).create();
    }

    private void sendStartStop(StartStopTuple tuple) {
        // Goes through LocalBroadcastManager, so it stays within this process; the action and
        // extra key must match what the recording side registers for.
        Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
        intent.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** A GPS fix driving north at 15 m/s, i seconds after start. */
    private void sendLocation(long start, int i) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Each step adds 0.000135 degrees of latitude, about 15 m, so one fix per second matches
        // the 15 m/s speed; 60 fixes make 59 steps, about 885 m.
        location.setLatitude(-26.2041 + i * 0.000135);
        location.setLongitude(28.0473);
        location.setSpeed(15f);
        location.setAccuracy(5f);
        // Fix times are one second apart from start, not taken from the clock when the broadcast
        // is sent.
        location.setTime(start + i * 1000L);
        Intent intent = new Intent("com.talvario.action.ACTION_LOCATION_RECEIVED");
        intent.putExtra("location", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private JsonArray serverTrips() {
        return server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("trips");
    }

    @Test
    public void manualTripIsRecordedUploadedAndListedWithItsScore() {
        startService();
        // Counting the server's trips first lets the test look for exactly one new trip, whatever
        // the default state already holds.
        int tripsBefore = serverTrips().size();

        sendStartStop(StartStopTuple.getStart(DriveStartStopMethod.MANUAL));
        assertTrue(AppRun.waitFor(CmtService::isInDrive, 10000));
        long start = System.currentTimeMillis();
        for (int i = 0; i < 60; i++) {
            sendLocation(start, i);
        }
        sendStartStop(StartStopTuple.getStop(DriveStartStopMethod.MANUAL));

        // Uploading after the stop can take longer than starting, so this wait allows 20 s.
        assertTrue(AppRun.waitFor(() -> serverTrips().size() == tripsBefore + 1, 20000));
        assertFalse(CmtService.isInDrive());
        // The test takes the new trip at index tripsBefore and then looks for its drive_id among
        // the uploaded files.
        String driveId = serverTrips().get(tripsBefore).getAsJsonObject().get("drive_id").getAsString();
        JsonObject tripFile = null;
        // Keeps the last uploaded file whose trips array mentions driveId; matching on the JSON
        // text is enough since only presence is checked.
        for (JsonElement e : server.state.getAsJsonObject("uploads").getAsJsonArray("files")) {
            if (e.getAsJsonObject().getAsJsonArray("trips").toString().contains(driveId)) {
                tripFile = e.getAsJsonObject();
            }
        }
        assertNotNull(tripFile);

        AtomicReference<TripList> list = new AtomicReference<>();
        model.getTripManager().pullTripList(Delay.NONE, list::set);
        assertTrue(AppRun.waitFor(() -> list.get() != null, 10000));
        // The list is expected newest first, so its first entry must be the trip just recorded;
        // its 59 steps of about 15 m give about 0.885 km, inside 0.9 plus or minus 0.05.
        ProcessedTripSummary latest = list.get().trips.get(0);
        assertEquals(driveId, latest.driveId);
        assertEquals(0.9f, latest.distanceMapmatchedKm, 0.05f);
        assertEquals(100f, latest.score, 0.01f);
        assertEquals(DriveStartStopMethod.MANUAL, latest.stopReason);
    }

    /** EventUploader deletes a message the server rejects (4xx) and keeps one it failed (5xx). */
    @Test
    public void eventRejectedWith4xxIsDeletedButKeptAfter5xx() {
        EventUploader uploader = EventUploader.get(new DefaultCoreEnv(context));
        // The file the test expects persistMsgSync to write for alert id alert-1.
        File message = new File(new File(context.getDir("events-upload", Context.MODE_PRIVATE), "alert-1"), "0");
        uploader.persistMsgSync(new PanicAlertLocationOnly(System.currentTimeMillis(), "alert-1", null, null, null, 0,
                PanicAlertLocationOnly.UserAction.confirm, true));
        JsonObject uploads = server.state.getAsJsonObject("uploads");
        // With events_available false the server fails the upload, the 5xx case: the callback asks
        // for a retry and the message file stays.
        uploads.addProperty("events_available", false);

        AtomicReference<Boolean> retry = new AtomicReference<>();
        uploader.scheduleCallback(retry::set, 0);
        assertTrue(AppRun.waitFor(() -> retry.get() != null, 10000));
        assertTrue(retry.get());
        assertTrue(message.exists());

        // Uploads are available again, but the server's sessions are emptied, so this attempt is
        // refused, the 4xx case: the file is deleted and no event is stored.
        uploads.addProperty("events_available", true);
        server.state.getAsJsonObject("sdk").add("sessions", new JsonObject());
        // Clearing retry lets waitFor see only the second callback and not the first true.
        retry.set(null);
        uploader.scheduleCallback(retry::set, 0);
        assertTrue(AppRun.waitFor(() -> retry.get() != null, 10000));
        assertFalse(message.exists());
        assertEquals(0, uploads.getAsJsonArray("events").size());
    }

    /** With uploads on Wi-Fi only, a trip recorded on mobile data waits on the phone until Wi-Fi. */
    @Test
    public void wifiOnlyKeepsATripRecordedOnMobileDataUntilWifi() {
        // Set before the trip is recorded, so the upload attempt at the stop already sees it.
        model.getConfiguration().setUploadOnWifiOnly(true);
        startService();
        int tripsBefore = serverTrips().size();

        sendStartStop(StartStopTuple.getStart(DriveStartStopMethod.MANUAL));
        // The recording level rising to HIGH marks that the drive has started.
        assertTrue(AppRun.waitFor(() -> model.getServiceManager().getRecordingLevel() == RecordingLevel.HIGH, 10000));
        long start = System.currentTimeMillis();
        for (int i = 0; i < 60; i++) {
            sendLocation(start, i);
        }
        sendStartStop(StartStopTuple.getStop(DriveStartStopMethod.MANUAL));

        // the recording ends once the upload has been tried; Robolectric's phone is on mobile data
        assertTrue(AppRun.waitFor(() -> model.getServiceManager().getRecordingLevel() == RecordingLevel.LOW, 20000));
        // Recording ended and the upload was tried, yet no trip reached the server, because the
        // phone was on mobile data.
        assertEquals(tripsBefore, serverTrips().size());
        // Making the active network a connected Wi-Fi network lifts the limit; sync then uploads
        // the waiting trip, and its callback is empty because the test waits on the server's trip
        // list instead.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TickUploader.get(context).sync(new TickUploadCallback() {
            @Override
            public void finished(boolean needsReschedule) {
            }
        });
        assertTrue(AppRun.waitFor(() -> serverTrips().size() == tripsBefore + 1, 20000));
    }

    /** Standby ends the automatic trip being recorded and refuses the next automatic start. */
    @Test
    public void standbyStopsDetection() {
        startService();
        sendStartStop(StartStopTuple.getStart(DriveStartStopMethod.AUTOMATIC));
        assertTrue(AppRun.waitFor(CmtService::isInDrive, 10000));

        // Thirty minutes of standby must end the drive in progress and record STANDBY as a reason
        // not to start.
        StandbyModeManager.get(context).setStandbyMinutes(30);

        assertTrue(AppRun.waitFor(() -> !CmtService.isInDrive(), 10000));
        assertTrue(new DefaultCoreEnv(context).getNonStartReasons().contains(NonStartReasons.STANDBY));
        sendStartStop(StartStopTuple.getStart(DriveStartStopMethod.AUTOMATIC));
        // waitFor returns false when its time runs out, so this waits the full 2 s and passes only
        // if no drive started.
        assertFalse(AppRun.waitFor(CmtService::isInDrive, 2000));
    }
}
