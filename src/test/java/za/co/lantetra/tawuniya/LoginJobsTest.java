/*
 * Drives the signed-out flow end to end under Robolectric: each test starts BackendStandIn,
 * launches the program through AppRun, taps controls by their visible text, then checks both the
 * UI (which fragment tag is visible, what a dialog says) and the server's JSON state.
 * openPinScreen, fillLoginForm and typePin chain the welcome, phone form and PIN screens, so later
 * tests begin at PIN entry. issued and issuedPin read the PIN the server recorded for the test
 * phone, so no test hard-codes it. stopServer clears the shared singletons after every test.
 */
package za.co.lantetra.tawuniya;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.configuration.ConfigType;
import com.talvario.ixviria.util.LanguageUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ixviria.screens.DashboardTabFragment;
import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs that log a user in on the za screens: welcome, phone and PIN, resend, terms, onboarding. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * Phone used by every sign-in path here; issued() looks up the server's issued_pins object by
     * this same string, so changing it changes both sides.
     */
    private static final String SARA_PHONE = "0501234567";

    /**
     * Set only by openPinScreen and the offline-start test; issued(), issuedPin() and the state
     * and request-log assertions dereference it, so tests that start the server without keeping
     * the return value must not use them.
     */
    private BackendStandIn server;

    /**
     * Runs after every test, failing ones included, so each test starts its own default server.
     */
    @After
    public void stopServer() throws Exception {
        BackendStandIn.stopDefault();
        AppRun.reset();
        // the app API's stored session is a per-process singleton too: forget the last test's
        java.lang.reflect.Field sp = SPService.class.getDeclaredField("spService");
        // setAccessible is needed because the field is private, and set(null, null) works only
        // because the field is static, where Java accepts a null target.
        sp.setAccessible(true);
        sp.set(null, null);
    }

    @Test
    public void welcomeOpensTheTermsAndSignUpLinksAndChangesTheLanguage() throws Exception {
        BackendStandIn.startDefault();
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());

        AppRun.click(main, "Terms and conditions");
        // Each intent is read straight after its own click, so each one is paired with the link
        // that started it.
        Intent terms = shadowOf(main).getNextStartedActivity();
        AppRun.click(main, "Sign up");
        Intent signUp = shadowOf(main).getNextStartedActivity();
        AppRun.click(main, "Change language");
        // The language picker is the latest dialog; checking the Arabic button and pressing the
        // positive button applies the choice.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((RadioGroup) picker.findViewById(R.id.languages)).check(R.id.arabic);
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The language change ends with this activity finishing, so the asserts wait up to five
        // seconds for that; AppRun.follow then reaches the DwApp that replaces it.
        AppRun.waitFor(main::isFinishing, 5000);

        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.insurer.example/en/landing/terms-and-conditions-drive", terms.getDataString());
        assertEquals("https://store.insurer.example/web/store/drive", signUp.getDataString());
        assertEquals("ar", LanguageUtils.getCurrentLanguage(main));
        assertTrue(main.isFinishing());
        DwApp again = (DwApp) AppRun.follow(main);
        // The new screen must render Arabic text, which shows the stored "ar" language is applied
        // and not only saved.
        assertTrue(AppRun.visibleTexts(again).contains("العربية"));
        assertTrue(AppRun.visibleTexts(again).contains("تغيير اللغة"));
        assertEquals("تسجيل الدخول", ((TextView) again.findViewById(R.id.login)).getText().toString());
    }

    @Test
    public void phoneNameAndPinLogInSignsInAndOpensTheOnboarding() throws Exception {
        DwApp main = openPinScreen();

        // The PIN is read from the server's issued record, so the test passes whatever digits the
        // server generated.
        typePin(main, issuedPin());

        assertTrue(AppRun.waitFor(() -> shown(main, "StartInfoFragment"), 30000));
        assertTrue(DwApplication.getApplication().getModel().isAuthenticated());
        SPService sp = SPService.getSPService(main);
        assertEquals("7001", sp.getAppUserId());
        // The client's token must be a key of the server's sessions object, tying the stored
        // session to one the server opened.
        assertTrue(server.state.getAsJsonObject("app_api").getAsJsonObject("sessions").has(sp.getToken()));
        assertEquals("PLANHOLDER_AND_PRIMARY_DRIVER", sp.getDriverType());
        assertTrue(AppRun.visibleTexts(main).contains("Earn points daily"));
    }

    @Test
    public void emptyPhoneNumberKeepsContinueDisabled() throws Exception {
        BackendStandIn.startDefault();
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        AppRun.click(main, "Log in");
        View form = fragment(main, "MobileNumberFragment").getView();

        ((TextView) form.findViewById(R.id.firstNameEditText)).setText("Sara");
        ((TextView) form.findViewById(R.id.lastNameEditText)).setText("Alharbi");

        // Both names are filled but the phone is empty, so the button must stay disabled; no click
        // is attempted.
        assertFalse(form.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void shortPhoneNumberIsRefusedAndTheFormStays() throws Exception {
        BackendStandIn.startDefault();
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        AppRun.click(main, "Log in");

        // Four digits are too short; the refusal shows as a dialog with the no-policy message
        // while the form stays visible.
        fillLoginForm(main, "0501");

        assertTrue(AppRun.waitFor(() -> "No policy found for this mobile number".equals(latestDialogMessage()), 30000));
        assertTrue(shown(main, "MobileNumberFragment"));
        assertFalse(shown(main, "EnterPinFragment"));
    }

    @Test
    public void wrongPinIsRefusedAndNobodyIsSignedIn() throws Exception {
        DwApp main = openPinScreen();
        String pin = issuedPin();

        // Picks a PIN that cannot match the issued one: 0000 normally, 1111 when 0000 was issued.
        typePin(main, pin.equals("0000") ? "1111" : "0000");

        assertTrue(AppRun.waitFor(() -> "The PIN is not correct".equals(latestDialogMessage()), 30000));
        assertFalse(DwApplication.getApplication().getModel().isAuthenticated());
        assertTrue(shown(main, "EnterPinFragment"));
    }

    @Test
    public void resendPinIssuesANewPinThatSignsIn() throws Exception {
        DwApp main = openPinScreen();
        // Kept to compare by reference with the record after the resend.
        JsonObject first = issued();

        AppRun.click(main, "Resend PIN");
        // issued() != first compares object identity, so this waits until the server replaces the
        // record for the phone, even if the new PIN has the same digits.
        AppRun.waitFor(() -> issued() != first, 30000);
        typePin(main, issuedPin());

        assertTrue(AppRun.waitFor(() -> shown(main, "StartInfoFragment"), 30000));
        // Two PIN requests are expected: one from the login form, one from Resend PIN.
        assertEquals(2, server.requestLog.stream().filter(r -> r.endsWith("/pin/request")).count());
    }

    @Test
    public void acceptingTheTermsProcessesTheLeadAndOpensTheTabs() throws Exception {
        DwApp main = openPinScreen();
        typePin(main, issuedPin());
        AppRun.waitFor(() -> shown(main, "StartInfoFragment"), 30000);

        // Opens the terms screen directly by tag rather than paging through the onboarding.
        main.showFragment("TermsFragment");
        AppRun.waitFor(() -> shown(main, "TermsFragment"), 5000);
        AppRun.click(main, "Accept");

        assertTrue(AppRun.waitFor(() -> shown(main, "TabFragment"), 30000));
        assertTrue(SPService.getSPService(main).isPrivacyPolicyAccepted());
        // The first user in the server state must have leadProcessed set after the terms are
        // accepted.
        assertTrue(server.state.getAsJsonObject("app_api").getAsJsonArray("users").get(0).getAsJsonObject()
                .get("leadProcessed").getAsBoolean());
    }

    @Test
    public void onboardingPagerEndsOnTheTabsAndIsSkippedWhenSeen() throws Exception {
        DwApp main = openPinScreen();
        typePin(main, issuedPin());
        AppRun.waitFor(() -> shown(main, "StartInfoFragment"), 30000);
        androidx.viewpager.widget.ViewPager pager = fragment(main, "StartInfoFragment").getView().findViewById(R.id.viewpager);

        // Jumps to the last page (index count minus one) instead of swiping through each page.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("Next"), 5000);
        AppRun.click(main, "Next");

        assertTrue(AppRun.waitFor(() -> shown(main, "TabFragment"), 30000));
        assertTrue(SPService.getSPService(main).isOnboardingWasShown());
        // Asking for the onboarding again once it was seen must end on the tabs with the
        // onboarding not visible.
        main.showFragment("StartInfoFragment");
        assertTrue(AppRun.waitFor(() -> shown(main, "TabFragment") && !shown(main, "StartInfoFragment"), 30000));
    }

    @Test
    public void signingInAfterAnOfflineStartOpensTheDashboardAndMore() throws Exception {
        // Location is granted first so the tabs are not replaced by the permission screens, as in
        // openPinScreen.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // the server is unreachable at the start: Welcome comes up on the embedded configuration
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        // With no server running yet, the welcome screen still appears and the active
        // configuration is the embedded one.
        assertTrue(AppRun.waitFor(() -> shown(main, "WelcomeFragment"), 10000));
        assertEquals(ConfigType.EMBEDDED_COMPANY_CONFIG, DwApplication.mClientConfigManager.getActiveConfigType());
        // The server starts only now, so sign-in is checked after an offline start; the field is
        // set so issuedPin() works.
        server = BackendStandIn.startDefault();
        AppRun.click(main, "Log in");
        fillLoginForm(main, SARA_PHONE);
        assertTrue(AppRun.waitFor(() -> shown(main, "EnterPinFragment"), 30000));
        typePin(main, issuedPin());
        assertTrue(AppRun.waitFor(() -> shown(main, "StartInfoFragment"), 30000));

        main.showFragment("TabFragment");
        // Driving score shows the dashboard tab has rendered before another tab is selected.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("Driving score"), 30000));
        ((DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment")).tabLayout.getTabAt(4).select();

        // Selecting the tab at index 4 must bring up a screen with Sign out.
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("Sign out"), 30000));
    }

    /**
     * Starts signed out (location granted, so the tabs don't hand over to the permission screens),
     * taps Log in and sends Sara's name and phone; returns DwApp on the PIN screen.
     */
    private DwApp openPinScreen() throws Exception {
        // Kept in the field so issued() and the state checks can reach this server.
        server = BackendStandIn.startDefault();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        AppRun.click(main, "Log in");
        fillLoginForm(main, SARA_PHONE);
        // Returns only once the PIN screen is visible, so callers can type at once.
        assertTrue(AppRun.waitFor(() -> shown(main, "EnterPinFragment"), 30000));
        return main;
    }

    /**
     * Fails through fragment() if the form is not present, fills fixed first and last names plus
     * the given phone and clicks login; it does not wait for the answer.
     */
    private static void fillLoginForm(DwApp main, String phone) {
        View form = fragment(main, "MobileNumberFragment").getView();
        ((TextView) form.findViewById(R.id.firstNameEditText)).setText("Sara");
        ((TextView) form.findViewById(R.id.lastNameEditText)).setText("Alharbi");
        ((TextView) form.findViewById(R.id.mobileNumberEditText)).setText(phone);
        form.findViewById(R.id.loginButton).performClick();
    }

    /**
     * Fills the four single-digit fields from the first four characters of pin and clicks
     * continue; a pin shorter than four characters makes substring throw
     * StringIndexOutOfBoundsException, and extra characters are ignored.
     */
    private static void typePin(DwApp main, String pin) {
        View screen = fragment(main, "EnterPinFragment").getView();
        int[] digits = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};
        for (int i = 0; i < 4; i++) {
            ((TextView) screen.findViewById(digits[i])).setText(pin.substring(i, i + 1));
        }
        screen.findViewById(R.id.continueButton).performClick();
    }

    /**
     * Returns null when no PIN has been issued for the phone yet, which
     * resendPinIssuesANewPinThatSignsIn relies on while waiting.
     */
    private JsonObject issued() {
        return server.state.getAsJsonObject("app_api").getAsJsonObject("issued_pins").getAsJsonObject(SARA_PHONE);
    }

    /**
     * Throws if no record exists yet, so call it only once the PIN screen is shown.
     */
    private String issuedPin() {
        return issued().get("pin").getAsString();
    }

    /**
     * Fails with "<tag> not shown" rather than returning null; a fragment that exists but is
     * hidden still passes.
     */
    private static Fragment fragment(DwApp main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        return fragment;
    }

    /**
     * Unlike fragment(), requires the fragment to be visible as well, so a hidden one counts as
     * not shown.
     */
    private static boolean shown(DwApp main, String tag) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    /**
     * Returns null when there is no dialog or it has no standard message view, so waitFor
     * predicates keep polling instead of throwing.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }
}
