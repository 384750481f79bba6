/*
 * Robolectric tests walk the app's account screens against a local backend whose JSON state each
 * test reads and edits: registration, permission onboarding, data-privacy consent, sign out,
 * forget me, the trial screen and the Facebook link notification. Each test starts the backend
 * itself, and stopServer stops it and resets AppRun afterwards. Two sessions are involved: the SDK
 * session, opened through Model by an email PIN, and the app-API session, opened by a phone PIN
 * whose token is kept in SPService. Tests that need the app API call appSession before
 * AppRun.startSignedIn. Helpers find shown views by text or id, tick permission rows, answer
 * results and dialogs, and idle the main looper after each action so the UI can react.
 */
package za.co.lantetra.tawuniya;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvario.ixviria.R;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.LanteTraApiService;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.api.request.RequestPinRequest;
import com.talvario.ixviria.api.response.PinResponse;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.RegisterTermsFragment;
import com.talvario.ixviria.app.RegistrationFragment;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.Robolectric;
import android.app.NotificationManager;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.talvario.ixviria.app.DwNotificationHelper;
import com.talvario.sdk.PushMessage;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Credentials;
import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: register, Facebook, permissions, data-privacy consent, sign out, forget me, the trial screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String EMAIL = "sara@example.com";
    /**
     * Also the key under which the backend records the issued app-API PIN.
     */
    private static final String PHONE = "0501234567";

    @After
    public void stopServer() {
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** Signs the SDK user in by PIN, as AppRun.startSignedIn does, without granting location. */
    private static void signIn(BackendStandIn server) {
        Model model = DwApplication.getApplication().getModel();
        AtomicBoolean sent = new AtomicBoolean();
        // The callback only marks that the request finished; the response itself is not inspected.
        model.getAccountManager().requestPin(com.talvario.sdk.types.RequestPinRequest.withEmail(EMAIL), r -> sent.set(true));
        assertTrue(AppRun.waitFor(sent::get, 10000));
        JsonArray outbox = server.state.getAsJsonObject("sdk").getAsJsonArray("outbox");
        // The newest outbox entry holds the PIN for the request just made.
        String pin = outbox.get(outbox.size() - 1).getAsJsonObject().get("pin").getAsString();
        // The result is ignored; success is judged only by model.isAuthenticated.
        model.getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(EMAIL), r -> { });
        assertTrue(AppRun.waitFor(model::isAuthenticated, 10000));
    }

    /** Opens an app-API session by phone PIN through the app's API client and stores it as the app does. */
    private static void appSession(BackendStandIn server) {
        DwApplication app = DwApplication.getApplication();
        LanteTraApiService service = LanteTraApi.getInstance().getLanteTraApiService();
        // One basic-auth header, built from the app's string resources, serves both the request
        // and the verify call.
        String auth = Credentials.basic(app.getString(R.string.username), app.getString(R.string.password));
        service.requestPin(auth, new RequestPinRequest(PHONE, "Sara", "Alharbi"), app.getString(R.string.request_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        PinRequest pinRequest = new PinRequest();
        pinRequest.cellPhoneNumber = PHONE;
        // The PIN is read from the backend's app_api.issued_pins entry for the phone, since no
        // message is delivered.
        pinRequest.pin = server.state.getAsJsonObject("app_api").getAsJsonObject("issued_pins")
                .getAsJsonObject(PHONE).get("pin").getAsString();
        PinResponse verified = service.verifyPin(auth, pinRequest, app.getString(R.string.verify_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        // Stored where the app keeps them; the sign-out test later expects the token to be gone.
        SPService.getSPService(app).setToken(verified.result.token);
        SPService.getSPService(app).setAppUserId(verified.result.appUserId);
    }

    private static boolean shows(DwApp main, String tag) {
        androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that is found but not resumed does not count as shown.
        return f != null && f.isResumed();
    }

    /** Scrolls the permission list to the row with the given name and ticks its check box. */
    private static void tick(DwApp main, String name) {
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.permissionRV);
        View row = find(list, name);
        // Scrolls one position at a time and idles so the RecyclerView binds rows, stopping at the
        // first bound row that shows the name or at the item count.
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            row = find(list, name);
        }
        // The failure message lists the visible texts to show which rows were reachable.
        assertNotNull("no row " + name + ": " + AppRun.visibleTexts(main), row);
        ((View) row.getParent()).findViewById(R.id.permission_checkBox).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Only a shown TextView whose text equals the given string matches; the search is
        // depth-first and returns the first hit.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers what the app last started for a result (the system permission dialog, a settings page). */
    private static void answerLast(DwApp main, Intent answer) {
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The loop empties the queue of started-for-result requests, so the next call sees only
        // new requests.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // older requests (the app may open the same settings page twice) stay unanswered
        }
        // The result code is always RESULT_OK; the answer intent may be null, as for settings
        // pages.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, answer);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Answers the permission dialog the app opened last as a user who allows it. */
    private static void grantRequested(DwApp main) {
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Granting in the shadow application first means checks made while handling the result
        // already see the permissions granted.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(asked);
        answerLast(main, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]));
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Settings, as the More list's row opens it (the More list has its own tests). */
    private static DwApp openSettings(DwApp main) {
        main.showFragment("SettingsFragment");
        assertTrue(AppRun.waitFor(() -> shows(main, "SettingsFragment"), 5000));
        return main;
    }

    /** Types into the shown box with the given id (both name boxes share one layout, one hidden). */
    private static void type(DwApp main, int id, String text) {
        TextView box = shownById(main.getWindow().getDecorView(), id);
        assertNotNull("no box " + id, box);
        box.setText(text);
    }

    private static TextView shownById(View view, int id) {
        // Hidden subtrees are pruned, so of two boxes sharing an id only the shown one can be
        // returned; a view with a matching id is cast to TextView.
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shownById(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** From the signed-out start to the base app's registration form (the base welcome's Register). */
    private static DwApp openRegistration() throws Exception {
        // AppRun.follow is applied to the launched activity, and the result is used as the app's
        // main DwApp screen.
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        main.showFragment(RegistrationFragment.TAG);
        assertTrue(AppRun.waitFor(() -> shows(main, RegistrationFragment.TAG), 5000));
        // All three boxes are filled, so each registration test varies only the phone number.
        type(main, R.id.registerNamePrimaryEditText, "Lerato");
        type(main, R.id.registerNameSecondaryEditText, "Dube");
        type(main, R.id.registerEmailEditText, "lerato@example.com");
        return main;
    }

    @Test
    public void registrationRegistersTheNewDriverOnceTheTermsAreAccepted() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = openRegistration();
        // A 10-digit number, compared with the 5-digit one that keeps Continue disabled in the
        // next test.
        type(main, R.id.registerPhoneEditText, "0821234567");

        AppRun.click(main, "Continue");
        assertTrue(AppRun.waitFor(() -> shows(main, RegisterTermsFragment.TAG), 5000));
        // Continue on the terms screen stays disabled until the agreement box is ticked.
        assertFalse(main.findViewById(R.id.termsContinueButton).isEnabled());
        AppRun.click(main, "I agree to the terms");
        AppRun.click(main, "Continue");

        assertTrue(AppRun.waitFor(DwApplication.getApplication().getModel()::isAuthenticated, 10000));
        JsonArray users = server.state.getAsJsonObject("sdk").getAsJsonArray("users");
        // The newest user on the backend is the one just registered.
        JsonObject registered = users.get(users.size() - 1).getAsJsonObject();
        assertEquals("lerato@example.com", registered.get("email").getAsString());
        assertEquals("Dube", registered.get("name_secondary").getAsString());
    }

    @Test
    public void registrationWithAShortMobileNumberCannotContinue() throws Exception {
        BackendStandIn.startDefault();
        DwApp main = openRegistration();

        type(main, R.id.registerPhoneEditText, "08212");

        // The Continue button itself is disabled, so no request can be sent with the short number.
        assertFalse(main.findViewById(R.id.registrationContinueButton).isEnabled());
    }

    @Test
    public void signedInStartWithoutLocationGrantsEachPermissionThenOpensTheTabs() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        signIn(server);
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        // Signing in without location makes the start land on the permission screen.
        assertTrue(AppRun.waitFor(() -> shows(main, "PermissionFragment"), 10000));
        assertTrue(AppRun.visibleTexts(main).contains("Continue"));

        tick(main, "Location");
        grantRequested(main);
        // background location is granted on the app's settings page
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        answerLast(main, null);
        tick(main, "Physical activity");
        grantRequested(main);
        // The Bluetooth row gets no answer here; the final check is that the default adapter ends
        // up enabled.
        tick(main, "Bluetooth");
        tick(main, "Battery optimisation");
        PowerManager power = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        // Battery exemption is set before the settings page is answered, so the app sees it on
        // return.
        shadowOf(power).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        answerLast(main, null);
        AppRun.click(main, "Continue");

        assertTrue(AppRun.waitFor(() -> shows(main, "TabFragment"), 5000));
        assertTrue(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void continuingWithAPermissionMissingAsksBeforeSkipping() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        signIn(server);
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        assertTrue(AppRun.waitFor(() -> shows(main, "PermissionFragment"), 10000));

        AppRun.click(main, "Continue");

        // With nothing granted, Continue shows a dialog and the permission screen stays resumed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shows(main, "PermissionFragment"));
    }

    @Test
    public void dataPrivacyConsentIsSentThenTheVehiclesPickTheNextScreen() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        appSession(server);
        DwApp main = AppRun.startSignedIn(server, EMAIL);
        main.showFragment("DataPrivacyFragment");
        assertTrue(AppRun.waitFor(() -> shows(main, "DataPrivacyFragment"), 5000));
        // the user has a vehicle with no tag linked
        String session = server.state.getAsJsonObject("sdk").getAsJsonObject("sessions").keySet().iterator().next();
        JsonObject vehicles = server.state.getAsJsonObject("tags").getAsJsonObject("vehicles");
        // Copies the seed user's vehicles under the session key; deepCopy keeps the two lists
        // separate.
        vehicles.add(session, vehicles.getAsJsonArray("seed-user").deepCopy());

        AppRun.click(main, "Allow");

        // On timeout the message shows the visible texts, the fragments and the backend's request
        // log; the limit is 20 s because consent and the vehicle pull both run first.
        assertTrue(AppRun.visibleTexts(main) + " " + main.getSupportFragmentManager().getFragments() + " " + server.requestLog,
                AppRun.waitFor(() -> shows(main, "LinkStartFragment"), 20000));
        JsonObject user = server.state.getAsJsonObject("app_api").getAsJsonArray("users").get(0).getAsJsonObject();
        // The consent flag is checked on the first app-API user, the one appSession created.
        assertTrue(user.getAsJsonObject("consents").get("CONSENT_VIEW_TRIPS").getAsBoolean());
        assertTrue(SPService.getSPService(main).getDataPrivacy());
    }

    @Test
    public void signOutFromSettingsReturnsToWelcome() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        appSession(server);
        DwApp main = openSettings(AppRun.startSignedIn(server, EMAIL));

        AppRun.click(main, "Sign out");
        confirmDialog();

        Model model = DwApplication.getApplication().getModel();
        assertTrue(AppRun.waitFor(() -> shows(main, "WelcomeFragment"), 10000));
        assertFalse(model.isAuthenticated());
        // Sign out must end every SDK session on the backend and clear the stored app-API token.
        assertEquals(0, server.state.getAsJsonObject("sdk").getAsJsonObject("sessions").size());
        assertNull(SPService.getSPService(main).getToken());
        assertTrue(AppRun.visibleTexts(main).contains("Log in"));
        // The last dialog is the signed-out notice, which appears after the confirmation dialog.
        assertEquals("You have been signed out on this device.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void signOutWhenTheCompanyConfigCannotBeFetchedShowsTheConfigError() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        appSession(server);
        DwApp main = openSettings(AppRun.startSignedIn(server, EMAIL));
        // Removing the backend's company_config makes the config fetch during sign out fail.
        server.state.remove("company_config");

        AppRun.click(main, "Sign out");
        confirmDialog();

        assertTrue(AppRun.waitFor(() -> shows(main, "MobileConfigErrorScreenFragment"), 10000));
        assertTrue(AppRun.visibleTexts(main).contains("Try again"));
    }

    @Test
    public void forgetMeDeletesServerDataThenLocalDataThenSignsOut() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        appSession(server);
        DwApp main = openSettings(AppRun.startSignedIn(server, EMAIL));

        AppRun.click(main, "Forget me");
        confirmDialog();

        assertTrue(AppRun.waitFor(() -> shows(main, "WelcomeFragment"), 10000));
        JsonObject user = server.state.getAsJsonObject("app_api").getAsJsonArray("users").get(0).getAsJsonObject();
        assertTrue(user.get("forgotten").getAsBoolean());
        // Forget me clears the sessions of both the app API and the SDK.
        assertEquals(0, server.state.getAsJsonObject("app_api").getAsJsonObject("sessions").size());
        assertEquals(0, server.state.getAsJsonObject("sdk").getAsJsonObject("sessions").size());
        assertFalse(DwApplication.getApplication().getModel().isAuthenticated());
    }

    @Test
    public void forgetMeTheServerRefusesKeepsTheDriverSignedIn() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // No appSession here, so the forget-me request has no app-API token.
        DwApp main = openSettings(AppRun.startSignedIn(server, EMAIL));

        // no app-API session: the server refuses the request
        AppRun.click(main, "Forget me");
        // The confirmation dialog is kept so the next dialog can be told apart from it.
        android.app.Dialog question = ShadowDialog.getLatestDialog();
        confirmDialog();

        // the refusal is shown in an error dialog
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != question, 10000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The request did reach the backend; only its answer is a refusal.
        assertTrue(server.requestLog.contains("POST /vitalitydriveservices/restful-services/user/forget-me"));
        assertTrue(AppRun.visibleTexts(main).contains("Forget me"));
        assertTrue(shows(main, "SettingsFragment"));
        // A refusal leaves the SDK session and the settings screen as they were.
        assertTrue(DwApplication.getApplication().getModel().isAuthenticated());
    }

    @Test
    public void trialScreenStaysWhileTheTrialHasRunOutAndLeavesOnceItHasDaysLeft() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, "tom@example.com");
        main.showFragment("TrialExpiredFragment");
        assertTrue(AppRun.waitFor(() -> shows(main, "TrialExpiredFragment"), 10000));
        Model model = main.getModel();
        AtomicReference<Profile> expired = new AtomicReference<>();
        model.getAccountManager().pullProfile(Delay.NONE, expired::set);
        // The first pull returns the expired profile, and the trial screen must still be showing
        // afterwards.
        assertTrue(AppRun.waitFor(() -> expired.get() != null, 10000));
        assertTrue(shows(main, "TrialExpiredFragment"));

        for (JsonElement user : server.state.getAsJsonObject("sdk").getAsJsonArray("users")) {
            // Users without an email are skipped, so get("email") is not called on them.
            if (user.getAsJsonObject().has("email") && "tom@example.com".equals(user.getAsJsonObject().get("email").getAsString())) {
                user.getAsJsonObject().addProperty("expiration_date", "2099-01-31");
            }
        }
        // With no callback, the screen change has to come from the app reacting to the new
        // profile.
        model.getAccountManager().pullProfile(Delay.NONE, null);

        assertTrue(AppRun.waitFor(() -> shows(main, "TabFragment") && !shows(main, "TrialExpiredFragment"), 10000));
    }

    @Test
    public void facebookConnectNotificationLinksTheFacebookAccountSignedInOnThePhone() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        signIn(server);
        Application app = (Application) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // the driver is signed in to Facebook on this phone
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", "fb-app", "fb-user",
                java.util.Arrays.asList("public_profile", "user_friends", "email"), null, null, AccessTokenSource.TEST_USER, null, null, null));
        new DwNotificationHelper(app).showPushMessage(
                new PushMessage(null, null, "Link your Facebook account", 0, PushMessage.NOTE_ID_FB_CONNECT, null), "SettingsFragment");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the intent saved in the first notification's content PendingIntent, which is what
        // a tap would launch.
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // Builds the activity from that intent, as a tap on the notification would.
        DwApp main = Robolectric.buildActivity(DwApp.class, tapped).setup().get();
        assertTrue(AppRun.waitFor(() -> shows(main, "SettingsFragment"), 10000));
        // The link dialog shown on the settings screen carries the button that starts the link.
        ShadowDialog.getLatestDialog().findViewById(R.id.link_email_facebook_button).performClick();

        // The first backend user is the one signIn used; its JSON object is live, so waiting on it
        // sees later changes.
        JsonObject sara = server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject();
        assertTrue(AppRun.waitFor(() -> sara.has("has_facebook"), 10000));
        assertEquals("fb-token-1", sara.get("facebook_token").getAsString());
        // String.valueOf turns a missing toast into "null", so the comparison never throws.
        assertTrue(AppRun.waitFor(() -> "Connected to Facebook".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
    }
}
