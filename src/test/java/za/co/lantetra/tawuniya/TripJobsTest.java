/*
 * Drives the trip screens of the signed-in app under Robolectric against the default
 * BackendStandIn server, whose JSON state the tests both seed and read back. Most tests sign in
 * through AppRun.startSignedIn and open the trips tab with openTrips. Then they either tap a list
 * row or open a trip's detail through openTrip, which waits until the map's issues have loaded
 * before any event is touched. Results are checked from the visible texts, the started activities
 * and dialogs, and the server's requestLog and state. stopServer runs after each test so that no
 * server or app state carries over.
 */
package za.co.lantetra.tawuniya;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvario.ixviria.R;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.LanteTraApiService;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.api.request.RequestPinRequest;
import com.talvario.ixviria.api.response.EndProgramResponse;
import com.talvario.ixviria.api.response.PinResponse;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.TripDetailActivity;
import com.talvario.ixviria.app.TripEventActivity;
import com.talvario.ixviria.app.TripListFragment;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.UserTransportationMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.ixviria.screens.DashboardTabFragment;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Credentials;
import server.BackendStandIn;
import za.co.lantetra.tawuniya.ui.TawTripDetailActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The trip jobs from the signed-in start: the trip list and its vehicle filter, a trip's detail
 * with its score, distance and events, an event explained, feedback on an event, a trip's mode
 * changed, the trip map shared, and a trip still recording left closed.
 */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
    @After
    public void stopServer() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    @Test
    public void planHolderFiltersTheTripListByAVehicleOfThePlan() throws Exception {
        // The plan holder's trips are the seeded acc-1001 trips with 1001 in each id replaced by
        // the verified user id, which the expected list below takes to be 5001, newest first.
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = signInAsPlanHolder(server, "0501234567");
        TripListFragment list = openTrips(main);
        assertEquals(trips("drv-5001-3", "drv-5001-2", "drv-5001-1"), tripIds(list));

        AppRun.click(main, "Filter trips");
        // The filter screen's SearchView only appears once the tap has been handled, so the test
        // polls for it before typing the query.
        assertTrue(AppRun.waitFor(() -> find(main.getWindow().getDecorView(), SearchView.class) != null, 10000));
        find(main.getWindow().getDecorView(), SearchView.class).setQuery("camry", false);
        // Idling the main looper lets the query's filtering post its results before the matching
        // vehicle row is tapped.
        shadowOf(getMainLooper()).idle();
        AppRun.click(main, "Toyota Camry");
        AppRun.click(main, "Apply");

        // Only two of the three trips remain after the filter is applied. The request log check
        // shows the plan's vehicles came from the vehicles filter endpoint.
        assertTrue(AppRun.waitFor(() -> trips("drv-5001-3", "drv-5001-1").equals(tripIds(list)), 10000));
        assertTrue(server.requestLog.contains("GET /drive-services/rest/vehicles/filter"));
    }

    @Test
    public void aDriverWhoIsNoPlanHolderPicksFromTheirOwnVehicles() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, "sara@example.com");
        openTrips(main);

        AppRun.click(main, "Filter trips");

        // A driver who is not a plan holder gets a dialog of their own vehicles straight away, and
        // the next line checks that no vehicles filter request was sent for it.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("All vehicles"));
        assertFalse(server.requestLog.contains("GET /drive-services/rest/vehicles/filter"));
    }

    @Test
    public void aTripMapThatCannotBeMadeReachesItsRowOnTheMainThread() throws Exception {
        DwApp main = AppRun.startSignedIn(BackendStandIn.startDefault(), "sara@example.com");
        TripListFragment list = openTrips(main);
        // The last row's trip supplies real start and end points, so only the unknown drive id can
        // make the static map request fail.
        ProcessedTripSummary shown = list.mAdapter.getItem(list.mAdapter.getCount() - 1);
        ProcessedTripSummary unknown = new ProcessedTripSummary();
        unknown.driveId = "drv-without-points";
        unknown.start = shown.start;
        unknown.end = shown.end;
        // compareAndSet keeps only the thread of the first error, should onError be called more
        // than once.
        AtomicReference<Thread> errorThread = new AtomicReference<>();

        main.requestStaticMap(new Observer<Bitmap>() {
            public void onSubscribe(Disposable d) { }
            public void onNext(Bitmap bitmap) { }
            public void onError(Throwable e) { errorThread.compareAndSet(null, Thread.currentThread()); }
            public void onComplete() { }
        }, "test", unknown);

        assertTrue(AppRun.waitFor(() -> errorThread.get() != null, 10000));
        // The error must be delivered on the main looper's thread, not on a worker thread of the
        // request.
        assertEquals(getMainLooper().getThread(), errorThread.get());
    }

    @Test
    public void openingATripShowsItsScoreDistanceAndEvents() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        TawTripDetailActivity detail = openTrip(AppRun.startSignedIn(server, "sara@example.com"), "drv-1001-2");

        // Score and distance show as soon as the map has loaded. The events and the counter only
        // show after tapMap has switched the map to interactive mode.
        assertTrue(AppRun.visibleTexts(detail).contains("74/100"));
        assertTrue(AppRun.visibleTexts(detail).contains("21.7 km in 25 min"));
        tapMap(detail);
        // The visible texts are passed as the failure message, so a missing event name shows what
        // the screen held instead.
        assertTrue(AppRun.visibleTexts(detail).toString(), AppRun.visibleTexts(detail).contains("Harsh braking"));
        assertTrue(AppRun.visibleTexts(detail).contains("1 of 2"));
    }

    @Test
    public void aTapOnTheEventShownExplainsIt() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        TawTripDetailActivity detail = openTrip(AppRun.startSignedIn(server, "sara@example.com"), "drv-1001-2");
        tapMap(detail);

        // The event name view is clicked directly, and AppRun.follow then returns the activity
        // that click started.
        detail.mEventName.performClick();

        Activity explained = AppRun.follow(detail);
        assertTrue(explained instanceof TripEventActivity);
        assertTrue(AppRun.visibleTexts(explained).contains("Harsh braking"));
    }

    @Test
    public void feedbackOnAMapEventReachesTheServer() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        TawTripDetailActivity detail = openTrip(AppRun.startSignedIn(server, "sara@example.com"), "drv-1001-2");
        tapMap(detail);
        // Moving to the second marker makes Speeding the current event, so the feedback must carry
        // it rather than the first event, Harsh braking.
        detail.mNextMarkerRight.performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(detail).contains("2 of 2"), 2000));

        AppRun.click(detail, "Feedback");
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.feedback_comment)).setText("The limit is 120 here");
        ((androidx.appcompat.app.AlertDialog) form).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // The POST is handled off the test thread, so the test polls the support_emails kept in
        // the server state. supportMessages turns the whole array into one string, and contains
        // looks for substrings in it.
        assertTrue(AppRun.waitFor(() -> supportMessages(server).contains("The limit is 120 here"), 10000));
        assertTrue(supportMessages(server).contains("drv-1001-2"));
        assertTrue(supportMessages(server).contains("SPEEDING"));
        // the marker of the event whose feedback was tapped
        assertTrue(supportMessages(server).contains("Speeding"));
        // The first event's name must be absent, which ties the feedback to the marker shown when
        // Feedback was tapped.
        assertFalse(supportMessages(server).contains("Harsh braking"));
    }

    @Test
    public void blankFeedbackIsRefusedAndNothingIsSent() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        TawTripDetailActivity detail = openTrip(AppRun.startSignedIn(server, "sara@example.com"), "drv-1001-2");
        tapMap(detail);

        AppRun.click(detail, "Feedback");
        Dialog form = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) form).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waiting a second on a condition that never holds gives any request the tap started time
        // to reach the log before it is checked.
        AppRun.waitFor(() -> false, 1000);

        // String.valueOf turns a null error into the text "null", so the assertion fails plainly
        // when no error was set.
        assertEquals("Please enter a comment.", String.valueOf(((EditText) form.findViewById(R.id.feedback_comment)).getError()));
        assertFalse(server.requestLog.contains("POST /mobile/v3/email_support"));
    }

    @Test
    public void changingATripsModeReachesTheServerAndTheList() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, "sara@example.com");
        TripListFragment list = openTrips(main);

        // The label image on the row opens the mode picker, and idling the looper shows it before
        // Passenger is tapped.
        row(list, "drv-1001-1").findViewById(R.id.driveLabelImageView).performClick();
        shadowOf(getMainLooper()).idle();
        AppRun.click(main, "Passenger");

        assertTrue(AppRun.waitFor(() -> "PASSENGER".equals(storedMode(server, "drv-1001-1")), 10000));
        // After the server has stored the mode, half a second more gives the list time to redraw
        // the row.
        AppRun.waitFor(() -> false, 500);
        ImageView label = row(list, "drv-1001-1").findViewById(R.id.driveLabelImageView);
        // The row is fetched again because the list may have replaced its view. Its drawable must
        // come from the adapter's image resource for PASSENGER.
        assertEquals(list.mAdapter.getImageResId(UserTransportationMode.PASSENGER), shadowOf(label.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sharingTheTripMapSendsItsScreenshot() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        TawTripDetailActivity detail = openTrip(AppRun.startSignedIn(server, "sara@example.com"), "drv-1001-2");

        // The screenshot is made asynchronously, so the test polls with peek, which leaves the
        // intent in place for getNextStartedActivity to take.
        shadowOf(detail).clickMenuItem(R.id.menu_share);
        assertTrue(AppRun.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 10000));

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri screenshot = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot reaches the share target through the app's share file provider authority.
        assertEquals("za.co.lantetra.tawuniya.sharefileprovider", screenshot.getAuthority());
    }

    @Test
    public void aTripStillRecordingDoesNotOpen() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // The third seeded trip is copied and given a new id, the RECORDING state and a start
        // 600000 ms (ten minutes) back. It is then appended to acc-1001's trips before sign-in, so
        // the first load of the list includes it.
        JsonObject recording = sdkUser(server, "acc-1001").getAsJsonArray("trips").get(2).getAsJsonObject().deepCopy();
        recording.addProperty("drive_id", "drv-1001-4");
        recording.addProperty("trip_state", "RECORDING");
        recording.getAsJsonObject("start").addProperty("ts", System.currentTimeMillis() - 600000);
        sdkUser(server, "acc-1001").getAsJsonArray("trips").add(recording);
        DwApp main = AppRun.startSignedIn(server, "sara@example.com");
        TripListFragment list = openTrips(main);
        // The recording trip sorts first, above the older seeded trips.
        assertEquals("drv-1001-4", tripIds(list).get(0));

        tapRow(list, "drv-1001-4");

        // Tapping it starts no activity and shows the trip_too_short message in a dialog instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.trip_too_short)));
    }

    // ---- the start

    /**
     * Signs in as the za login does (the app API's PIN, the SDK's sign-in with the auth code it
     * gives, the driver type from the program) and starts the program from the launcher.
     */
    private static DwApp signInAsPlanHolder(BackendStandIn server, String phone) throws Exception {
        DwApplication app = DwApplication.getApplication();
        LanteTraApiService api = LanteTraApi.getInstance().getLanteTraApiService();
        // Every app API call in this sign-in sends HTTP basic credentials built from the app's
        // username and password resources.
        String appAuth = Credentials.basic(app.getString(R.string.username), app.getString(R.string.password));
        // Each call is subscribed on the io scheduler and awaited with blockingFirst, so the
        // request runs off the test thread and the next step already has its answer.
        api.requestPin(appAuth, new RequestPinRequest(phone, "", ""), app.getString(R.string.request_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        PinRequest pin = new PinRequest();
        pin.cellPhoneNumber = phone;
        // The PIN is read back from the server state, where the requestPin call recorded it under
        // the phone number.
        pin.pin = server.state.getAsJsonObject("app_api").getAsJsonObject("issued_pins").getAsJsonObject(phone).get("pin").getAsString();
        PinResponse.Result verified = api.verifyPin(appAuth, pin, app.getString(R.string.verify_pin))
                .subscribeOn(Schedulers.io()).blockingFirst().result;
        SPService sp = SPService.getSPService(app);
        // The token and app user id are kept in SPService before the SDK sign-in and the program
        // load that follow.
        sp.setToken(verified.token);
        sp.setAppUserId(verified.appUserId);
        Model model = app.getModel();
        // The SDK signs in with the auth code from verifyPin and uses the user id as the account
        // id. The callback is null, so the test polls isAuthenticated instead.
        model.getAccountManager().authenticatePin(new AuthPinRequest(verified.authCode).withAccountId(verified.userId), null);
        assertTrue(AppRun.waitFor(model::isAuthenticated, 10000));
        // the plan holder has driven the plan's two cars: the seeded trips, under their own ids
        JsonArray trips = new JsonArray();
        for (JsonElement trip : sdkUser(server, "acc-1001").getAsJsonArray("trips")) {
            JsonObject copy = trip.getAsJsonObject().deepCopy();
            // For example, drv-1001-2 becomes drv-5001-2 when the user id is 5001.
            copy.addProperty("drive_id", copy.get("drive_id").getAsString().replace("1001", verified.userId));
            trips.add(copy);
        }
        // sdkUser throws an AssertionError if the server holds no SDK user for this account id
        // after the sign-in. The trips are added before the app starts, so its first trip load
        // finds them.
        sdkUser(server, verified.userId).add("trips", trips);
        EndProgramResponse program = api.loadEndProgram(new Object(), app.getString(R.string.load_end_program))
                .subscribeOn(Schedulers.io()).blockingFirst();
        sp.setProgramType(program.result.programType);
        sp.setDriverType(program.result.driverType);
        // Location permissions are granted before the app is launched.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // launch runs the splash screen and follow returns the DwApp it starts. The tab fragment
        // only appears once the main screen has loaded.
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        assertTrue(AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TabFragment") != null, 5000));
        return main;
    }

    // ---- screens

    /** Selects the trips tab and waits for the stand-in's trips on it. */
    private static TripListFragment openTrips(DwApp main) {
        DashboardTabFragment tabs = (DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment");
        // Tab 1 is selected, and the adapter's item 1 is taken as the fragment that tab shows.
        tabs.tabLayout.getTabAt(1).select();
        TripListFragment list = (TripListFragment) tabs.adapter.getItem(1);
        // Trips load after the tab is selected, so the helper polls until at least one real trip
        // is listed.
        assertTrue(AppRun.waitFor(() -> !tripIds(list).isEmpty(), 10000));
        return list;
    }

    /** The trips the list shows, top to bottom (the recording card and the header left out). */
    private static List<String> tripIds(TripListFragment list) {
        List<String> ids = new ArrayList<>();
        // mAdapter is null until the fragment has set it up, and in that case the loop yields an
        // empty list instead of failing.
        for (int i = 0; list.mAdapter != null && i < list.mAdapter.getCount(); i++) {
            String id = list.mAdapter.getItem(i).driveId;
            // Rows with a null id are skipped along with the header row.
            if (id != null && !id.equals("PROCESSED_TRIP_SUMMARY_HEADER")) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static List<String> trips(String... ids) {
        return java.util.Arrays.asList(ids);
    }

    /** The list row of the trip, as the list shows it. */
    private static View row(TripListFragment list, String driveId) {
        // When the same id is listed more than once, the last match is used.
        int position = -1;
        for (int i = 0; i < list.mAdapter.getCount(); i++) {
            if (driveId.equals(list.mAdapter.getItem(i).driveId)) {
                position = i;
            }
        }
        // A row that is in view is taken from the ListView's children. Otherwise the adapter
        // builds a detached view for that position.
        View row = list.mListView.getChildAt(position - list.mListView.getFirstVisiblePosition());
        return row != null ? row : list.mAdapter.getView(position, null, list.mListView);
    }

    /** A tap on the trip's row. */
    private static void tapRow(TripListFragment list, String driveId) {
        for (int i = 0; i < list.mAdapter.getCount(); i++) {
            if (driveId.equals(list.mAdapter.getItem(i).driveId)) {
                // performItemClick runs the list's item listener with the row view as a real tap
                // would, and idling the looper runs what the listener posted.
                list.mListView.performItemClick(row(list, driveId), i, i);
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no trip " + driveId + " on the list");
    }

    /** Taps the trip's row on the trips tab and waits for its map to be drawn with its events. */
    private static TawTripDetailActivity openTrip(DwApp main, String driveId) throws Exception {
        tapRow(openTrips(main), driveId);
        TawTripDetailActivity detail = (TawTripDetailActivity) AppRun.follow(main);
        // The detail screen is ready for event taps once its LoadMapTask exists and has a
        // non-empty issues list.
        assertTrue(AppRun.waitFor(() -> detail.loadMapTask != null
                && !((TripDetailActivity.LoadMapTask) detail.loadMapTask).issues.isEmpty(), 10000));
        return detail;
    }

    /** A tap on the trip map, which starts the interactive map with the first event shown. */
    private static void tapMap(TripDetailActivity detail) {
        long now = SystemClock.uptimeMillis();
        // A down event and an up event 40 ms later at the same point make a tap on the transparent
        // layer over the map.
        detail.mTransparentLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        detail.mTransparentLayer.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 5, 5, 0));
        // The wait's result is not checked here. Each test that needs interactive mode checks the
        // texts it brings.
        AppRun.waitFor(() -> detail.mIsInteractiveMode, 2000);
    }

    /** The texts shown in the view (a dialog's window, say). */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only shown TextViews count, and each text is trimmed, so hidden views and surrounding
        // spaces do not affect contains checks.
        if (view instanceof android.widget.TextView && view.isShown()) {
            texts.add(String.valueOf(((android.widget.TextView) view).getText()).trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the stand-in's state

    private static JsonObject sdkUser(BackendStandIn server, String accountId) {
        // Looks up an SDK user by account_id in the sdk users array of the server state, and
        // throws an AssertionError when none matches.
        for (JsonElement e : server.state.getAsJsonObject("sdk").getAsJsonArray("users")) {
            if (accountId.equals(e.getAsJsonObject().get("account_id").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no SDK user " + accountId);
    }

    private static String storedMode(BackendStandIn server, String driveId) {
        JsonObject labels = sdkUser(server, "acc-1001").getAsJsonObject("trip_labels");
        // Returns null when the user has no labels, no entry for the trip or no mode in that
        // entry, so a polling caller simply keeps waiting.
        if (labels == null || !labels.has(driveId) || !labels.getAsJsonObject(driveId).has("user_transportation_mode")) {
            return null;
        }
        return labels.getAsJsonObject(driveId).get("user_transportation_mode").getAsString();
    }

    private static String supportMessages(BackendStandIn server) {
        // Returns the whole support_emails array as one JSON string, so callers can look for any
        // field value with contains. A missing array gives "null".
        return String.valueOf(server.state.getAsJsonObject("sdk").getAsJsonArray("support_emails"));
    }
}
