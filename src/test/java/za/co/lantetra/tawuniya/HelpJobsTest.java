/*
 * Robolectric tests for the panic alert, emergency info, help and contact screens, support calls,
 * deep links and the debug menu, on a screen with the h1200dp qualifier. Most tests sign in to the
 * SDK with AppRun; startSignedInByPhone instead drives the app API's PIN flow and then the SDK
 * sign-in, for tests whose screens need the app session too. openMoreRow reaches rows of the fifth
 * tab, pressPowerButton simulates presses as screen-off and screen-on broadcasts, and
 * TimerPanicCountdown clicks the countdown dialog's buttons. Results are read from the server's
 * state or request log, from Room, or from intents recorded by Robolectric. tearDown clears two
 * static singletons by reflection before stopping the server.
 */
package za.co.lantetra.tawuniya;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvario.ixviria.R;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.LanteTraApiService;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.api.request.RequestPinRequest;
import com.talvario.ixviria.api.response.PinResponse;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.ui.CategoryFragment;
import com.talvario.ixviria.ui.ShowLogsActivity;
import com.talvario.ixviria.util.new_panic_flow.PowerButtonPanicAlertTrigger;
import com.talvario.sdk.DefaultCoreEnv;
import com.talvario.sdk.Model;
import com.talvario.sdk.TagConnectionStatusObserver;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.PanicAlertStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.ixviria.screens.ContactUsSuccessFragment;
import app.ixviria.screens.DashboardTabFragment;
import app.ixviria.screens.SingleFaqFragment;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Credentials;
import server.BackendStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Panic alert, emergency info, help, contact us, call support, deep links, debug menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HelpJobsTest {
    static final String EMAIL = "sara@example.com";
    static final String PHONE = "0501234567";
    /**
     * The request-log entry for sending a panic alert; tests assert it is absent where nothing may
     * be sent.
     */
    private static final String PANIC_ALERT = "POST /mobile/v3/panic_button_alert";

    @After
    public void tearDown() throws Exception {
        // the panic trigger and the tag status are per-process singletons holding this test's application
        for (String[] singleton : new String[][] {{PowerButtonPanicAlertTrigger.class.getName(), "sTrigger"},
                {TagConnectionStatusObserver.class.getName(), "instance"}}) {
            // Each pair is a class name and its static field; setting it to null makes the next
            // test build the singleton with its own application.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /**
     * Signs in the way the login screen does: the app API's PIN (read from the stand-in's SMS
     * outbox) gives the app session and the auth code that signs in to the SDK; then the program
     * starts from the launcher. Returns DwApp on the tab screen.
     */
    static DwApp startSignedInByPhone(BackendStandIn server) throws Exception {
        DwApplication app = DwApplication.getApplication();
        LanteTraApiService api = LanteTraApi.getInstance().getLanteTraApiService();
        // HTTP basic credentials for the app API are built from the username and password string
        // resources.
        String appAuth = Credentials.basic(app.getString(R.string.username), app.getString(R.string.password));
        // blockingFirst on the io scheduler waits for the PIN request to finish, so the issued PIN
        // can be read from the server's state next.
        api.requestPin(appAuth, new RequestPinRequest(PHONE, "Sara", "Alharbi"), app.getString(R.string.request_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        PinRequest pinRequest = new PinRequest();
        pinRequest.cellPhoneNumber = PHONE;
        // The server records the issued PIN under the phone number in its app_api section.
        pinRequest.pin = server.state.getAsJsonObject("app_api").getAsJsonObject("issued_pins")
                .getAsJsonObject(PHONE).get("pin").getAsString();
        PinResponse verified = api.verifyPin(appAuth, pinRequest, app.getString(R.string.verify_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        // The token and app user id are stored before launch so the app starts with its app
        // session already present.
        SPService.getSPService(app).setToken(verified.result.token);
        SPService.getSPService(app).setAppUserId(verified.result.appUserId);
        Model model = app.getModel();
        // The callback is null, so completion is detected by polling isAuthenticated below.
        model.getAccountManager().authenticatePin(new AuthPinRequest(verified.result.authCode).withAccountId(verified.result.userId), null);
        assertTrue(AppRun.waitFor(model::isAuthenticated, 10000));
        // Location permissions are granted before launch so the launcher flow runs with them
        // already held.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        assertTrue(AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TabFragment") != null, 5000));
        return main;
    }

    /**
     * Taps the fifth tab (More) and then the row with the given text. Its rows come from the app
     * API, so a start signed in to the SDK alone gets the session the za login gives first.
     */
    static void openMoreRow(DwApp main, String row) throws Exception {
        // No token means only the SDK is signed in; the rows need the app session, so one is
        // opened against the default server first.
        if (SPService.getSPService(main).getToken() == null) {
            AppRun.openAppSession(BackendStandIn.startDefault());
        }
        DashboardTabFragment tabs = (DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment");
        // Index 4 is the fifth tab.
        tabs.tabLayout.getTabAt(4).select();
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains(row), 30000));
        AppRun.click(main, row);
        // A fixed short wait after the click lets the opened screen settle.
        AppRun.waitFor(() -> false, 300);
    }

    private static boolean screenReceiverRegistered() {
        // Tests read a registered SCREEN_OFF receiver as the sign that the power-button panic
        // trigger is armed.
        for (ShadowApplication.Wrapper w : shadowOf((Application) RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) {
                return true;
            }
        }
        return false;
    }

    /** Presses the power button quickly: the screen goes off and on. */
    private static void pressPowerButton(int times) throws InterruptedException {
        // Even presses send SCREEN_OFF and odd ones SCREEN_ON, so 5 presses send off, on, off, on,
        // off; each sleeps 100 ms of real time and then runs 300 ms of the main looper's time.
        for (int i = 0; i < times; i++) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(i % 2 == 0 ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_SCREEN_ON));
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private static TimerPanicCountdown awaitCountdown(DwApp main) {
        assertTrue(AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("timerPanicDialogFragment") != null, 10000));
        // Wraps the countdown dialog's root view once it has been added under its tag.
        return new TimerPanicCountdown(main.getSupportFragmentManager().findFragmentByTag("timerPanicDialogFragment").getView());
    }

    private static final class TimerPanicCountdown {
        final View view;

        TimerPanicCountdown(View view) {
            this.view = view;
        }

        void press(int id) {
            view.findViewById(id).performClick();
            // Idling the main looper runs the work the click posted before the test goes on.
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void powerButtonPressesWithTheTagConnectedCountDownAndConfirmSendsTheAlert() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, EMAIL);
        openMoreRow(main, "Settings");
        ((CompoundButton) main.findViewById(R.id.settingsPanicToggle)).performClick();
        // what TagController reports once the tag's connection is up (TagTest connects one)
        TagConnectionStatusObserver.get().onTagConnected();
        // Presses are only sent once the receiver is registered; before that they would reach
        // nothing.
        assertTrue(AppRun.waitFor(HelpJobsTest::screenReceiverRegistered, 5000));

        pressPowerButton(5);
        awaitCountdown(main).press(R.id.send);

        // Sending stores the alert as an event in the server's uploads; the confirmed alert
        // records "confirm" as its user action.
        JsonArray events = server.state.getAsJsonObject("uploads").getAsJsonArray("events");
        assertTrue(AppRun.waitFor(() -> events.size() == 1, 10000));
        assertEquals("confirm", events.get(0).getAsJsonObject().get("user_action").getAsString());
    }

    @Test
    public void cancellingThePanicCountdownSendsNothing() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, EMAIL);
        openMoreRow(main, "Settings");
        ((CompoundButton) main.findViewById(R.id.settingsPanicToggle)).performClick();
        TagConnectionStatusObserver.get().onTagConnected();
        assertTrue(AppRun.waitFor(HelpJobsTest::screenReceiverRegistered, 5000));
        pressPowerButton(5);

        awaitCountdown(main).press(R.id.cancel);

        // Cancelling removes the countdown dialog, and the trigger then returns to NONE.
        assertTrue(AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("timerPanicDialogFragment") == null, 5000));
        PowerButtonPanicAlertTrigger trigger = PowerButtonPanicAlertTrigger.get(new DefaultCoreEnv(main));
        assertTrue(AppRun.waitFor(() -> trigger.getStatus().state == PanicAlertStatus.State.NONE, 5000));
        // past the countdown's 10 s, when an unconfirmed alert would go out by itself
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        AppRun.waitFor(() -> false, 1000);
        assertFalse(server.requestLog.contains(PANIC_ALERT));
    }

    @Test
    public void panicStaysOffUntilEnabledInSettings() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, EMAIL);
        TagConnectionStatusObserver.get().onTagConnected();
        // the dashboard shows its panic card while the tag status says connected (DashboardJobsTest)
        com.talvario.sdk.TagStatusManager.get(main).setTagStatus(new com.talvario.sdk.internal.types.TagStatus("c4:be:84:00:00:01"));
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.panic_card).isShown(), 10000));
        // A fixed wait gives the trigger time to register, so the assertion below is not passed
        // merely by being early.
        AppRun.waitFor(() -> false, 500);
        assertFalse(screenReceiverRegistered());

        // the dashboard's panic card still counts down when dragged to its end, but nothing is sent
        View button = main.findViewById(R.id.dragButton);
        // The drag ends at the parent's width, the far end of the track the button slides along.
        float end = ((View) button.getParent()).getWidth();
        long t = SystemClock.uptimeMillis();
        // A down at x 0, a move to the end and an up at the end, 100 ms apart, make one complete
        // drag.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, end, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, end, 0, 0));
        awaitCountdown(main).press(R.id.send);

        PowerButtonPanicAlertTrigger trigger = PowerButtonPanicAlertTrigger.get(new DefaultCoreEnv(main));
        // The trigger goes to ACTIVE after the countdown is confirmed, yet no alert request
        // reaches the server.
        assertTrue(AppRun.waitFor(() -> trigger.getStatus().state == PanicAlertStatus.State.ACTIVE, 5000));
        assertFalse(server.requestLog.contains(PANIC_ALERT));
    }

    @Test
    public void emergencyServicesShowsWhatTheAppDoesAfterAnImpact() throws Exception {
        DwApp main = AppRun.startSignedIn(BackendStandIn.startDefault(), EMAIL);

        openMoreRow(main, "Emergency services");

        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.impact_body)));
    }

    @Test
    public void helpOpensAFaqSection() throws Exception {
        DwApp main = AppRun.startSignedIn(BackendStandIn.startDefault(), EMAIL);
        openMoreRow(main, "Help");

        AppRun.click(main, "Driving behaviour points");

        // The FAQ section is shown as a SingleFaqFragment in DwApp's current fragment.
        assertTrue(AppRun.waitFor(() -> main.mCurrentFragment instanceof SingleFaqFragment, 5000));
        assertTrue(AppRun.visibleTexts(main).contains("How do I earn driving behaviour points?"));
    }

    /** Opens Contact us from Help and picks the first topic the stand-in lists. */
    private static void fillContactForm(DwApp main, String message) throws Exception {
        openMoreRow(main, "Help");
        AppRun.click(main, "Contact us");
        // The topics spinner is filled asynchronously, first from the server and then from Room.
        Spinner topics = main.findViewById(R.id.categories_spinner);
        // the topics come from the server, then again from their copy in Room, each time a new list
        assertTrue(AppRun.waitFor(() -> topics.getCount() > 1 && main.getAppDatabase().categoryDao().getAll()
                .subscribeOn(Schedulers.io()).blockingFirst().size() == 3, 10000));
        // A fixed wait lets the spinner take the final list before a selection is made.
        AppRun.waitFor(() -> false, 500);
        // Position 1 is the first topic the server lists, which is why more than one entry is
        // awaited above.
        topics.setSelection(1);
        ((EditText) main.findViewById(R.id.message)).setText(message);
        // Idling runs the pending text and selection work before the submit click reads the form.
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.contact_us_submit).performClick();
    }

    @Test
    public void contactUsSendsTheQueryUnderTheTopicCachedFromTheServer() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // The query goes through the app API, so this test signs in by phone to get the app
        // session.
        DwApp main = startSignedInByPhone(server);

        fillContactForm(main, "My last trip is missing");

        assertTrue(AppRun.waitFor(() -> main.mCurrentFragment instanceof ContactUsSuccessFragment, 10000));
        JsonObject query = server.state.getAsJsonObject("app_api").getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonArray("queries").get(0).getAsJsonObject();
        assertEquals("My last trip is missing", query.get("query").getAsString());
        assertEquals(1, query.get("clientEnquiryCd").getAsInt());
        // Room still holds three topics after the submit, so the second load did not add duplicate
        // rows.
        assertEquals(3, main.getAppDatabase().categoryDao().getAll().subscribeOn(Schedulers.io()).blockingFirst().size());
    }

    @Test
    public void contactUsSendsNothingWithoutAMessage() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = startSignedInByPhone(server);

        fillContactForm(main, "");

        // A fixed wait gives any request time to arrive before its absence is asserted.
        AppRun.waitFor(() -> false, 1000);
        assertFalse(server.requestLog.contains("POST /drive-services/rest/support/query"));
        // The contact screen's title is still visible, so the form was not left.
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.menu_contact_us)));
    }

    @Test
    public void callUsOpensTheDialerWithTheSupportNumber() throws Exception {
        DwApp main = AppRun.startSignedIn(BackendStandIn.startDefault(), EMAIL);
        openMoreRow(main, "Help");

        AppRun.click(main, "Call us");

        // Robolectric records the intent the app started instead of opening a dialer.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:555010000"), dial.getData());
    }

    @Test
    public void dashboardQuestionOpensTheTripsHelpPage() throws Exception {
        DwApp main = AppRun.startSignedIn(BackendStandIn.startDefault(), EMAIL);

        // clickMenuItem calls the activity's options-item handling for the question icon.
        shadowOf(main).clickMenuItem(R.id.menu_question);

        assertTrue(AppRun.waitFor(() -> main.mCurrentFragment instanceof CategoryFragment, 5000));
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.tripsMessageForDaily)));
    }

    @Test
    public void gettingStartedOpensThePlayStorePage() throws Exception {
        DwApp main = AppRun.startSignedIn(BackendStandIn.startDefault(), EMAIL);
        openMoreRow(main, "Getting started");

        AppRun.click(main, "Open Play Store");

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(main.getString(R.string.play_store_endpoint)), store.getData());
    }

    @Test
    public void faqPageListsItsTopicsAndKeepsTheInstabugReportHidden() throws Exception {
        AppRun.startSignedIn(BackendStandIn.startDefault(), EMAIL);

        // A separate DwApp is built with the faq link after sign-in, the way the system would
        // deliver it.
        DwApp linked = Robolectric.buildActivity(DwApp.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ixviria://open?page=faq"))).setup().get();

        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(linked).contains("Trips and scoring"), 5000));
        // The report button's view exists on the FAQ page but is set to GONE.
        assertEquals(View.GONE, linked.findViewById(R.id.instabug_button).getVisibility());
    }

    @Test
    public void deepLinkIsDroppedWhenSignedOut() throws Exception {
        // The server runs but nobody signs in, so the app is signed out when the link arrives.
        BackendStandIn.startDefault();
        AppRun.follow(AppRun.launch());

        DwApp linked = Robolectric.buildActivity(DwApp.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ixviria://open?page=help"))).setup().get();

        AppRun.waitFor(() -> false, 1000);
        // "Call us" is on the help page, so its absence shows the link did not open that page.
        assertFalse(AppRun.visibleTexts(linked).contains("Call us"));
    }

    @Test
    public void debugMenuShowsTheDeviceLogs() throws Exception {
        DwApp main = AppRun.startSignedIn(BackendStandIn.startDefault(), EMAIL);

        shadowOf(main).clickMenuItem(R.id.menu_get_logs);

        // the lines come from the device's logcat, which the test host does not have
        Activity logs = AppRun.follow(main);
        assertTrue(logs instanceof ShowLogsActivity);
        // Only the text view is checked, since there are no lines to show.
        assertNotNull(logs.findViewById(R.id.logsTextView));
    }

    /** The trips the stand-in lists for the SDK user with the given email. */
    private static JsonArray sdkTrips(BackendStandIn server, String email) {
        // Matches the SDK user by email among users that have a trips array; an empty array is
        // returned when none does, so size() works before any trip exists.
        for (com.google.gson.JsonElement user : server.state.getAsJsonObject("sdk").getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.has("email") && email.equals(u.get("email").getAsString()) && u.has("trips")) {
                return u.getAsJsonArray("trips");
            }
        }
        return new JsonArray();
    }

    @Test
    public void debugMenuAddsAFakeTripFromAServerTemplate() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, EMAIL);
        // The trip count before the menu action, so the test can wait for exactly one more.
        int before = sdkTrips(server, EMAIL).size();

        shadowOf(main).clickMenuItem(R.id.menu_add_fake_trip);
        // The template list is in a dialog, found through the latest dialog once it holds the list
        // view.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.templatesList) != null, 10000));
        androidx.recyclerview.widget.RecyclerView templates = ShadowDialog.getLatestDialog().findViewById(R.id.templatesList);
        // The request log is the failure message, showing what the app asked the server for while
        // the templates loaded.
        assertTrue("requests: " + server.requestLog, AppRun.waitFor(() -> templates.findViewHolderForAdapterPosition(0) != null, 10000));
        // Clicking the first template asks the server to add a trip built from it.
        templates.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(AppRun.waitFor(() -> sdkTrips(server, EMAIL).size() == before + 1, 10000));
        JsonArray trips = sdkTrips(server, EMAIL);
        // The newest trip's drive_id starts with "fake-", marking it as made from a template.
        assertTrue(trips.get(trips.size() - 1).getAsJsonObject().get("drive_id").getAsString().startsWith("fake-"));
    }
}
