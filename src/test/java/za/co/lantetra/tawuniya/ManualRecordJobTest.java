/*
 * Signs in against BackendStandIn, starts the recording service and a manual trip from the manual
 * record screen, and feeds simulated GPS fixes through Robolectric's location manager. The
 * uploaded trip is checked in the server's sdk state and in the trip list the client pulls.
 * drive() must run after recording starts because it first waits for a GPS location request.
 */
package za.co.lantetra.tawuniya;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.talvario.ixviria.app.ManualRecordFragment;
import com.talvario.sdk.ConnectionManager;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.TripList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.atomic.AtomicReference;

import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ManualRecordJobTest {
    /**
     * Address passed to AppRun.startSignedIn.
     */
    private static final String EMAIL = "sara@example.com";

    /**
     * Stops the default server after each test so the next one starts fresh.
     */
    @After
    public void tearDown() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /**
     * The manual record screen starts the service and a manual trip, which is uploaded with
     * each GPS fix once and listed; the screen shows whether the service runs.
     */
    @Test
    public void manualRecordScreenRecordsATripThatReachesTheTripList() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, EMAIL);
        ShadowLocationManager gps = shadowOf((LocationManager) main.getApplication().getSystemService(Context.LOCATION_SERVICE));
        // Enables the GPS provider that drive() later feeds.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Same array object as in the server state; the later waits read its size directly, so
        // each stored trip shows up without re-reading.
        JsonArray trips = server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("trips");
        // Baseline count, so the new trip is the one at index tripsBefore.
        int tripsBefore = trips.size();

        // the debug menu's tag (the za screens have no debug menu)
        main.showFragment("ManualRecordFragment");
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("Start or stop service"), 5000));
        AppRun.click(main, "Start or stop service");
        // Robolectric does not run started services on its own, so the started ones are run here
        // before the label is read.
        AppRun.runStartedServices();
        TextView running = ((ManualRecordFragment) main.getSupportFragmentManager().findFragmentByTag("ManualRecordFragment")).mIsServiceRunning;
        assertEquals("Yes", running.getText().toString());
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("Start recording"), 10000));
        AppRun.click(main, "Start recording");
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("Stop recording"), 10000));
        drive(gps, 60);
        AppRun.click(main, "Stop recording");

        assertTrue(AppRun.waitFor(() -> trips.size() == tripsBefore + 1, 20000));
        // Sixty one-second fixes must give sixty map points, one per fix.
        assertEquals(60, trips.get(tripsBefore).getAsJsonObject().getAsJsonObject("map").getAsJsonArray("points").size());
        // The trip list arrives through a callback, so it is held in an AtomicReference the wait
        // below can read.
        AtomicReference<TripList> list = new AtomicReference<>();
        main.getModel().getTripManager().pullTripList(Delay.NONE, list::set);
        assertTrue(AppRun.waitFor(() -> list.get() != null, 10000));
        // The first listed trip must carry the drive_id the server stored for the new trip.
        assertEquals(trips.get(tripsBefore).getAsJsonObject().get("drive_id").getAsString(), list.get().trips.get(0).driveId);

        AppRun.click(main, "Start or stop service");
        // The stop request is carried out here as well, after which the label must read No.
        AppRun.stopStoppedServices();
        assertEquals("No", running.getText().toString());
    }

    /**
     * GPS fixes one second apart, driving north at 15 m/s, as the location provider reports them;
     * returns once the SDK has taken the last one.
     */
    private static void drive(ShadowLocationManager gps, int seconds) {
        // Fixes simulated before the SDK asks for GPS updates would reach no listener, so this
        // waits for a request first.
        assertTrue(AppRun.waitFor(() -> !gps.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(), 10000));
        long start = System.currentTimeMillis();
        long startNanos = SystemClock.elapsedRealtimeNanos();
        for (int i = 0; i < seconds; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            // 0.000135 degrees of latitude is about 15 m, so each one-second step agrees with the
            // 15 m/s speed.
            location.setLatitude(-26.2041 + i * 0.000135);
            location.setLongitude(28.0473);
            location.setSpeed(15f);
            location.setAccuracy(5f);
            // Wall-clock and elapsed-realtime stamps both move one second per fix: 1000 ms and
            // 1000000000 ns.
            location.setTime(start + i * 1000L);
            location.setElapsedRealtimeNanos(startNanos + i * 1000000000L);
            gps.simulateLocation(location);
        }
        // Epoch of the final fix, for 60 seconds start + 59000 ms; matching it against the SDK's
        // last location shows every fix was taken.
        long last = start + (seconds - 1) * 1000L;
        assertTrue(AppRun.waitFor(() -> ConnectionManager.get(RuntimeEnvironment.getApplication()).getLastLocation() != null
                && ConnectionManager.get(RuntimeEnvironment.getApplication()).getLastLocation().epoch == last, 10000));
    }
}
