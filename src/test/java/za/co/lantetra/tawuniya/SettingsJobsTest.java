/*
 * Robolectric tests for the Settings screen and start-up prompts. Each test starts the default
 * backend, signs in through AppRun or HelpJobsTest helpers, changes one setting in the UI, and
 * checks the effect on the trip list, the SDK configuration, notifications or the backend's stored
 * JSON. The language test also follows the restart and sends a contact query in Arabic. The last
 * two tests launch without signing in, to check the protected-apps prompt and the update prompt.
 */
package za.co.lantetra.tawuniya;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvario.ixviria.R;
import com.talvario.ixviria.app.AppPrefs;
import com.talvario.ixviria.util.LanguageUtils;
import com.talvario.sdk.AppConfiguration;
import com.talvario.sdk.StandbyModeManager;
import com.talvario.sdk.util.Sp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import app.ixviria.screens.ContactUsSuccessFragment;
import app.ixviria.screens.DashboardTabFragment;
import server.BackendStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (units, standby, Wi-Fi only, foreground service), language, update prompt, Huawei protected apps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class SettingsJobsTest {
    @After
    public void tearDown() {
        // the language choice sets the JVM's default locale
        Locale.setDefault(Locale.US);
        // Each test starts the backend itself; stopping it here also covers tests that fail
        // partway.
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** Leaves Settings for the trips tab. */
    private static void openTrips(DwApp main) {
        // Back leaves Settings; tab 1 of the dashboard is the trip list.
        main.onBackPressed();
        ((DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment")).tabLayout.getTabAt(1).select();
    }

    /** The device settings the SDK pushed for the stand-in's user with the given email. */
    private static JsonObject pushedDeviceSettings(BackendStandIn server, String email) {
        // Scans the SDK users for one with this email and stored device_settings; users without an
        // email are skipped.
        for (JsonElement user : server.state.getAsJsonObject("sdk").getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.has("email") && email.equals(u.get("email").getAsString()) && u.has("device_settings")) {
                for (java.util.Map.Entry<String, JsonElement> device : u.getAsJsonObject("device_settings").entrySet()) {
                    // Returns the settings of the first device entry only, however many devices
                    // are stored.
                    return device.getValue().getAsJsonObject();
                }
            }
        }
        // null until the SDK has pushed settings, which the callers' wait treats as not done yet.
        return null;
    }

    @Test
    public void settingsSendTheNotificationChoiceAndShowTheVersion() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, HelpJobsTest.EMAIL);
        HelpJobsTest.openMoreRow(main, "Settings");

        // The option starts on, so one click turns notify_on_new_results off.
        AppRun.click(main, "Notify me of new results");

        // Version name shown in Settings.
        assertTrue(AppRun.visibleTexts(main).contains("3.0.23"));
        assertTrue(AppRun.waitFor(() -> pushedDeviceSettings(server, HelpJobsTest.EMAIL) != null
                && !pushedDeviceSettings(server, HelpJobsTest.EMAIL).get("notify_on_new_results").getAsBoolean(), 10000));
    }

    @Test
    public void milesChosenInSettingsShowOnTheTripList() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, HelpJobsTest.EMAIL);
        HelpJobsTest.openMoreRow(main, "Settings");

        // With miles chosen, trip rows use the mi format, for example "13.5 mi in 25 min".
        AppRun.click(main, "miles");
        openTrips(main);

        // The longer 30000 timeout gives the trip list time to load after the tab switch.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("13.5 mi in 25 min"), 30000));
    }

    @Test
    public void standbyChosenInSettingsPausesRecordingWithItsNotification() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        DwApp main = AppRun.startSignedIn(server, HelpJobsTest.EMAIL);
        HelpJobsTest.openMoreRow(main, "Settings");

        ((Spinner) main.findViewById(R.id.settingsSuspend)).setSelection(1);

        // Spinner item 1 is one hour of standby; the screen then shows the paused-until text.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).stream().anyMatch(t -> t.startsWith("Trip recording is paused until")), 10000));
        assertTrue(StandbyModeManager.get(main).isInStandby());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The standby notification is posted under id 19040 with the one-hour text.
        assertTrue(AppRun.waitFor(() -> shadowOf(notifications).getNotification(19040) != null, 10000));
        assertEquals("Trip recording is paused for 1 hour", shadowOf(shadowOf(notifications).getNotification(19040)).getContentText().toString());
    }

    @Test
    public void wifiOnlyChosenInSettingsShowsATripWaitingForWifi() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // The first SDK user's trips. The third trip is deep-copied so the original stays
        // unchanged.
        JsonArray trips = server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("trips");
        JsonObject waiting = trips.get(2).getAsJsonObject().deepCopy();
        // A new drive_id keeps the copy distinct, and WAITING_FOR_UPLOAD is the state that shows
        // as "Waiting for Wi-Fi" once the option is on.
        waiting.addProperty("drive_id", "drv-1001-4");
        waiting.addProperty("trip_state", "WAITING_FOR_UPLOAD");
        trips.add(waiting);
        DwApp main = AppRun.startSignedIn(server, HelpJobsTest.EMAIL);
        HelpJobsTest.openMoreRow(main, "Settings");

        AppRun.click(main, "Upload on Wi-Fi only");
        openTrips(main);

        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("Waiting for Wi-Fi"), 30000));
        // The choice also reaches the SDK configuration.
        assertTrue(main.getModel().getConfiguration().isUploadOnWifiOnly());
    }

    @Test
    public void foregroundServiceChosenInSettingsKeepsTheRecordingServiceInTheForeground() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // the server leaves the choice to the user
        Sp.get(RuntimeEnvironment.getApplication()).edit().putString("service_foreground_preferred", "false").commit();
        DwApp main = AppRun.startSignedIn(server, HelpJobsTest.EMAIL);
        HelpJobsTest.openMoreRow(main, "Settings");
        // With the preference set to false, the service runs in the background before the click.
        assertTrue(AppConfiguration.getConfiguration(main).doesServiceRunInBackground());

        AppRun.click(main, "Show recording notification");

        // After the click it no longer does.
        assertFalse(AppConfiguration.getConfiguration(main).doesServiceRunInBackground());
    }

    @Test
    public void arabicChosenInSettingsRestartsTheAppAndGoesWithItsRequests() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // Phone sign-in, so the contact query is stored under the app API's first user.
        DwApp main = HelpJobsTest.startSignedInByPhone(server);
        HelpJobsTest.openMoreRow(main, "Settings");

        AppRun.click(main, "Change language");
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) picker.findViewById(R.id.arabic)).setChecked(true);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // Confirming the language finishes the activity; follow returns the restarted one.
        assertTrue(main.isFinishing());
        DwApp restarted = (DwApp) AppRun.follow(main);
        assertEquals("ar", LanguageUtils.getCurrentLanguage(restarted));
        // Rows are now found by their Arabic labels.
        HelpJobsTest.openMoreRow(restarted, "المساعدة");
        AppRun.click(restarted, "تواصل معنا");
        android.widget.Spinner topics = restarted.findViewById(R.id.categories_spinner);
        // Waits for more than one category before picking item 1.
        assertTrue(AppRun.waitFor(() -> topics.getCount() > 1, 10000));
        topics.setSelection(1);
        ((android.widget.EditText) restarted.findViewById(R.id.message)).setText("Where are my points?");
        restarted.findViewById(R.id.contact_us_submit).performClick();
        assertTrue(AppRun.waitFor(() -> restarted.mCurrentFragment instanceof ContactUsSuccessFragment, 10000));
        JsonObject query = server.state.getAsJsonObject("app_api").getAsJsonArray("users").get(0).getAsJsonObject()
                .getAsJsonArray("queries").get(0).getAsJsonObject();
        // The query stored on the server carries the language "ar".
        assertEquals("ar", query.get("language").getAsString());
    }

    @Test
    public void huaweiPhonesAreAskedToProtectTheAppUntilTheBoxIsTicked() throws Exception {
        // No sign-in here; the launch alone should raise the prompt.
        BackendStandIn.startDefault();
        // a Huawei phone has the protected-apps screen
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));

        AppRun.follow(AppRun.launch());

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        CheckBox skip = prompt.findViewById(R.id.checkbox);
        assertEquals("Do not show again", skip.getText().toString());
        skip.setChecked(true);
        // Ticking the box stores SKIP_PROTECTED_APP_MESSAGE, waited for up to 2000.
        assertTrue(AppRun.waitFor(() -> AppPrefs.get().getBoolean("SKIP_PROTECTED_APP_MESSAGE", false), 2000));
    }

    @Test
    public void updatePromptStaysOffWhileTheAppDisablesIt() throws Exception {
        BackendStandIn server = BackendStandIn.startDefault();
        // Remote config asks for the update dialog.
        server.state.getAsJsonObject("remote_config").addProperty("show_update_dialog", true);
        // the installed build is newer than the one the app compares with
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "3.1.0";

        AppRun.follow(AppRun.launch());

        // The condition is never true, so this simply waits the full 2000 for any dialog to
        // appear.
        AppRun.waitFor(() -> false, 2000);
        // The resource flag keeps the dialog off whatever remote config says.
        assertFalse(RuntimeEnvironment.getApplication().getResources().getBoolean(R.bool.update_dialog_enabled));
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog was created or the latest one is not showing.
        assertTrue(latest == null || !latest.isShowing());
    }
}
