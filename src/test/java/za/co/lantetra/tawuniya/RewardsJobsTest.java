/*
 * Robolectric tests for the rewards, wallet, voucher, reward-history, drive-programme, assessment
 * and profile screens, run against a test backend whose JSON state each test can edit before
 * sign-in and read afterwards. A fresh backend starts before every test and is stopped after it,
 * along with AppRun's state. signIn makes the phone login's network calls directly, stores the
 * token and program fields, authenticates the SDK, then launches the app and waits for the
 * dashboard. Most tests start from there and move between tabs with openTab. The view helpers
 * search the window's view tree by exact visible text, and assertions check both the screen and
 * the server's JSON.
 */
package za.co.lantetra.tawuniya;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.RewardsHelper;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.LanteTraApiService;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.api.request.RequestPinRequest;
import com.talvario.ixviria.api.response.EndProgramResponse;
import com.talvario.ixviria.api.response.PinResponse;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.dao.UserAnswersDao;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.AuthPinRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.ixviria.screens.DashboardTabFragment;
import app.ixviria.screens.DriverTypeRewardsFragment;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Credentials;
import server.BackendStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rewards, wallet and drive programme from the signed-in start: the za login by phone
 * and PIN (app API session, then the SDK session from its auth code), then the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsJobsTest {
    /**
     * Phone numbers of two app users in the backend's default data; tests look them up by
     * cellphoneNumber and sign in with them.
     */
    private static final String SARA = "0501234567";
    private static final String OMAR = "0559876543";

    /**
     * Backend started before each test. Its state JSON is read and edited directly, so changes
     * made before signIn shape what the app later loads.
     */
    private BackendStandIn server;

    @Before
    public void startServer() throws Exception {
        // A fresh default backend for each test, so edits to its state do not carry into the next
        // test.
        server = BackendStandIn.startDefault();
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, stopping the backend and clearing AppRun's recorded
        // state.
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    // ---- start

    private JsonObject appUser(String phone) {
        // Linear search of the app API's users by cellphoneNumber. The JsonObject returned is the
        // element held in the backend state (Gson returns it without copying), so addProperty on
        // it changes what the server serves afterwards.
        for (JsonElement user : server.state.getAsJsonObject("app_api").getAsJsonArray("users")) {
            if (phone.equals(user.getAsJsonObject().get("cellphoneNumber").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        // Fails the test with the phone in the message instead of returning null.
        throw new AssertionError("no app user " + phone);
    }

    /**
     * Signs in as the za login does (PinVerificationFragment with PinResponseHandler and
     * EndProgramObserver): app API PIN, the SDK's PIN sign-in with the auth code, the end program's
     * driver type; then starts the program from the launcher. Returns DwApp on the tab screen.
     */
    private DwApp signIn(String phone) throws Exception {
        DwApplication app = DwApplication.getApplication();
        LanteTraApiService api = LanteTraApi.getInstance().getLanteTraApiService();
        // Basic auth built from the app's own username and password resources, used for the PIN
        // calls.
        String appAuth = Credentials.basic(app.getString(R.string.username), app.getString(R.string.password));
        // subscribeOn(io) with blockingFirst runs the request off the main thread and holds the
        // test until the first result, so the PIN exists on the server before it is read back.
        api.requestPin(appAuth, new RequestPinRequest(phone, "", ""), app.getString(R.string.request_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        PinRequest pin = new PinRequest();
        pin.cellPhoneNumber = phone;
        // Reads the PIN the server just issued for this phone from its state, instead of receiving
        // it by message; a missing entry makes this chain throw.
        pin.pin = server.state.getAsJsonObject("app_api").getAsJsonObject("issued_pins").getAsJsonObject(phone).get("pin").getAsString();
        PinResponse.Result verified = api.verifyPin(appAuth, pin, app.getString(R.string.verify_pin))
                .subscribeOn(Schedulers.io()).blockingFirst().result;
        SPService sp = SPService.getSPService(app);
        // Token and app user id are saved before the later calls, so requests made after this
        // point carry the signed-in session.
        sp.setToken(verified.token);
        sp.setAppUserId(verified.appUserId);
        Model model = app.getModel();
        // The auth code from verifyPin feeds the SDK's PIN sign-in, with the server's userId as
        // the account id. Null is passed as the second argument, and completion is detected by
        // polling isAuthenticated.
        model.getAccountManager().authenticatePin(new AuthPinRequest(verified.authCode).withAccountId(verified.userId), null);
        assertTrue(AppRun.waitFor(model::isAuthenticated, 20000));
        // The end program's programType and driverType are stored in SPService before the app is
        // launched.
        EndProgramResponse program = api.loadEndProgram(new Object(), app.getString(R.string.load_end_program))
                .subscribeOn(Schedulers.io()).blockingFirst();
        sp.setProgramType(program.result.programType);
        sp.setDriverType(program.result.driverType);
        // Fine, coarse and background location are all granted before the launch.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // follow returns the activity the launch led to; the cast fails the test if that activity
        // is not a DwApp.
        DwApp main = (DwApp) AppRun.follow(AppRun.launch());
        // the start has settled on the dashboard
        assertTrue(AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TabFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("TabFragment").isResumed()
                && AppRun.visibleTexts(main).contains("Driving score"), 20000));
        // Returned only once TabFragment is resumed and "Driving score" is visible, so callers can
        // assume the dashboard has loaded.
        return main;
    }

    // ---- screen helpers

    private static void openTab(DwApp main, int position) {
        // Tab positions used in these tests: 2 opens the rewards tab, 3 the profile, and 4 the
        // screen with the drive programme and assessment entries.
        DashboardTabFragment tabs = (DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment");
        tabs.tabLayout.getTabAt(position).select();
        // Idling the main looper runs the tab switch before the caller inspects the screen.
        shadowOf(getMainLooper()).idle();
    }

    private static boolean shows(Activity activity, String text) {
        // Returns false instead of failing when the text never shows within the timeout.
        return AppRun.waitFor(() -> AppRun.visibleTexts(activity).contains(text), 20000);
    }

    private static void showsOrFail(Activity activity, String text) {
        // The failure message lists every visible text, showing what the screen held instead.
        assertTrue("no \"" + text + "\" on " + AppRun.visibleTexts(activity), shows(activity, text));
    }

    /** The list row (a RecyclerView item) that shows the text. */
    private static View row(View view, String text) {
        // Depth-first, checking a view before its children. The first view whose direct parent is
        // a RecyclerView and that holds the text anywhere inside it is the row, so a TextView
        // nested deeper yields its enclosing item rather than itself.
        if (view.getParent() instanceof RecyclerView && viewWithText(view, text) != null) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = row(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Nothing under this branch; the caller moves on to the next sibling.
        return null;
    }

    private static View row(Activity activity, String text) {
        // Searching from the decor view finds rows in any fragment of the window; a missing row
        // fails with the text in the message.
        View found = row(activity.getWindow().getDecorView(), text);
        assertNotNull("no row with \"" + text + "\"", found);
        return found;
    }

    private static View viewWithText(View view, String text) {
        // Matching is exact after trimming surrounding whitespace, so partial text does not match.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickWhenShown(Activity activity, String text) {
        // Waits for the text first, so the click is not attempted on a screen that has not loaded.
        showsOrFail(activity, text);
        AppRun.click(activity, text);
    }

    private static void clickPositive() {
        // Idling first lets a dialog posted by the preceding click be shown, so it is the latest
        // dialog.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again runs the positive button's work before the caller checks the result.
        shadowOf(getMainLooper()).idle();
    }

    // ---- rewards tab

    @Test
    public void rewardsTabShowsAPrimaryDriversWalletAndRewardTiers() throws Exception {
        DwApp main = signIn(SARA);

        openTab(main, 2);

        // the dashboard's reward card shows the balance too: wait for the tab's own wallet
        showsOrFail(main, "+25");
        // The tab's wallet shows the default balance of 1200, the figure the purchase test brings
        // down to 200.
        assertEquals("1200", ((TextView) main.findViewById(R.id.wallet_currency)).getText().toString());
        List<String> texts = AppRun.visibleTexts(main);
        // The default data has three tiers, each shown by its points label.
        assertTrue(texts.toString(), texts.contains("+25") && texts.contains("+50") && texts.contains("+100"));
        assertTrue(texts.contains("1000-1999"));
    }

    @Test
    public void rewardsTabWithTwoRewardTiersShowsBoth() throws Exception {
        // Removing index 2 drops the third of the three default tiers before sign-in, leaving +25
        // and +50.
        server.state.getAsJsonObject("app_api").getAsJsonArray("reward_tiers").remove(2);
        DwApp main = signIn(SARA);

        openTab(main, 2);

        showsOrFail(main, "+25");
        List<String> texts = AppRun.visibleTexts(main);
        assertTrue(texts.toString(), texts.contains("+25") && texts.contains("+50"));
        // the claimed vouchers are listed after the tiers
        assertNotNull(((RecyclerView) main.findViewById(R.id.redeemable_rewards)).getAdapter());
    }

    @Test
    public void rewardsTabOfAnAdditionalDriverWithoutPointsShowsTheEmptyState() throws Exception {
        // Balance set to 0 before sign-in; with no points the tab shows the empty header and no
        // Wallet entry.
        appUser(OMAR).addProperty("pointsBalance", 0);
        DwApp main = signIn(OMAR);

        openTab(main, 2);

        showsOrFail(main, main.getString(R.string.empty_rewards_header));
        assertFalse(AppRun.visibleTexts(main).contains("Wallet"));
    }

    @Test
    public void theLatestRewardCardOpensTheRewardsTab() throws Exception {
        DwApp main = signIn(SARA);
        // The card can appear after the dashboard settles, so the test waits for it to exist and
        // be shown before clicking.
        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.latest_reward_card) != null
                && main.findViewById(R.id.latest_reward_card).isShown(), 20000));

        main.findViewById(R.id.latest_reward_card).performClick();

        showsOrFail(main, "Wallet");
        // Checks the tab switch itself, since "Wallet" alone only shows that the rewards content
        // is visible.
        assertTrue(((DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment")).isRewardsShowing());
    }

    // ---- choose and issue a voucher

    /** The za rewards tab when R.bool.newRewardsFragment is off: DriverTypeRewardsFragment. */
    private DwApp showActiveRewards() throws Exception {
        DwApp main = signIn(SARA);
        // Shows DriverTypeRewardsFragment directly, under the tag ActiveRewardsFragment, instead
        // of opening it through the tab.
        main.showFragment("ActiveRewardsFragment", new DriverTypeRewardsFragment());
        showsOrFail(main, "Weekly driving goal");
        return main;
    }

    @Test
    public void choosingAVoucherForAnEarnedRewardIssuesItAndOpensItsRedeemPage() throws Exception {
        DwApp main = showActiveRewards();

        // Opening the earned reward starts the voucher-choice activity, which follow returns.
        AppRun.click(main, "Weekly driving goal");
        Activity vouchers = AppRun.follow(main);
        showsOrFail(vouchers, "Cinema ticket");
        // Ticks the checkbox inside the row found by the voucher's text.
        row(vouchers, "Cinema ticket").findViewById(R.id.chooseRewardCheckBox).performClick();
        shadowOf(vouchers).clickMenuItem(R.id.menu_confirm);

        // The first active reward is read from the live backend state, so the wait below sees the
        // change the confirm request makes.
        JsonObject reward = appUser(SARA).getAsJsonArray("activeRewards").get(0).getAsJsonObject();
        // statusCd becomes 7 once the voucher is issued; the test without a chosen voucher expects
        // it to stay at 5.
        assertTrue(AppRun.waitFor(() -> reward.get("statusCd").getAsInt() == 7, 20000));
        assertEquals("Cinema ticket", reward.getAsJsonObject("voucherDetails").get("description").getAsString());
        // The redemption URL assigned by the server is the one the ACTION_VIEW intent must carry.
        String url = reward.getAsJsonObject("voucherDetails").get("redemptionUrl").getAsString();
        // the redeem page is opened for a result (the instrumentation lists every activity's starts)
        assertTrue(AppRun.waitFor(() -> {
            // Each call takes the next recorded start, so polling steps through the starts until
            // one is the view intent for that URL.
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(vouchers).getNextStartedActivityForResult();
            return next != null && Intent.ACTION_VIEW.equals(next.intent.getAction()) && url.equals(next.intent.getDataString());
        }, 20000));
    }

    @Test
    public void confirmingWithoutAChosenVoucherIssuesNothing() throws Exception {
        DwApp main = showActiveRewards();
        AppRun.click(main, "Weekly driving goal");
        Activity vouchers = AppRun.follow(main);
        showsOrFail(vouchers, "Cinema ticket");

        // Confirm pressed with no checkbox ticked.
        shadowOf(vouchers).clickMenuItem(R.id.menu_confirm);

        // The only result is the voucher_message toast, and statusCd stays at 5, so no voucher was
        // issued.
        assertEquals(vouchers.getString(R.string.voucher_message), ShadowToast.getTextOfLatestToast());
        assertEquals(5, appUser(SARA).getAsJsonArray("activeRewards").get(0).getAsJsonObject().get("statusCd").getAsInt());
    }

    // ---- wallet

    private static void openWallet(DwApp main) {
        // Rewards tab, then the Wallet entry; the Fuel voucher row appearing shows the wallet list
        // has loaded.
        openTab(main, 2);
        showsOrFail(main, "Wallet");
        AppRun.click(main, "Wallet");
        showsOrFail(main, "Fuel voucher");
    }

    @Test
    public void buyingARewardLowersTheBalanceByItsCostAndAddsItToPurchaseHistory() throws Exception {
        DwApp main = signIn(SARA);
        openWallet(main);

        // Selects the Fuel voucher through the radio button inside its row.
        row(main, "Fuel voucher").findViewById(R.id.wallet_radio).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_confirm);
        // Accepts the confirmation dialog that the confirm menu item shows.
        clickPositive();

        showsOrFail(main, main.getString(R.string.wallet_success_message, "Fuel voucher"));
        // 1200 before, 200 after: the Fuel voucher costs 1000 points in the default data.
        assertEquals(200, appUser(SARA).get("pointsBalance").getAsInt());
        // Confirm again on the success message, then back on the rewards tab the new balance 200
        // should show.
        shadowOf(main).clickMenuItem(R.id.menu_confirm);
        openTab(main, 2);
        showsOrFail(main, "200");
        // Purchase history, reached through rewards history, lists the bought voucher.
        AppRun.click(main, main.getString(R.string.rewards_history));
        AppRun.click(main, main.getString(R.string.purchase_history));
        showsOrFail(main, "Fuel voucher");
    }

    @Test
    public void aRewardCostingMoreThanTheBalanceCannotBeChosen() throws Exception {
        // With 300 points the 1000-point Fuel voucher is out of reach while the Coffee voucher is
        // not.
        appUser(SARA).addProperty("pointsBalance", 300);
        DwApp main = signIn(SARA);

        openWallet(main);

        // An unaffordable row hides its radio button with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(main, "Fuel voucher").findViewById(R.id.wallet_radio).getVisibility());
        assertEquals(View.VISIBLE, row(main, "Coffee voucher").findViewById(R.id.wallet_radio).getVisibility());
    }

    // ---- reward history

    @Test
    public void rewardHistoryShowsTheSummaryAndThePointsEarnedEachMonth() throws Exception {
        DwApp main = signIn(SARA);
        openTab(main, 2);
        // The balance of 1200 shows on the tab, then again on the history summary.
        showsOrFail(main, "1200");

        AppRun.click(main, main.getString(R.string.rewards_history));
        showsOrFail(main, "1200");
        clickWhenShown(main, main.getString(R.string.earning_history));

        // Earning history shows 700 and 500 for the months, which add up to the 1200 balance.
        showsOrFail(main, "700");
        assertTrue(AppRun.visibleTexts(main).contains("500"));
    }

    // ---- how rewards work

    @Test
    public void howRewardsWorkOpensFromTheRewardsHelpItem() throws Exception {
        DwApp main = showActiveRewards();

        // The question menu item opens the how-rewards-work text.
        shadowOf(main).clickMenuItem(R.id.menu_question);

        showsOrFail(main, main.getString(R.string.rewardsMessageForDaily));
    }

    // ---- rewards v2

    /** The SDK user the phone sign-in made for the app user. */
    private JsonObject sdkUser(String phone) {
        // The app user's userId is the SDK account_id, the same id signIn passed to withAccountId.
        String accountId = appUser(phone).get("userId").getAsString();
        for (JsonElement user : server.state.getAsJsonObject("sdk").getAsJsonArray("users")) {
            if (accountId.equals(user.getAsJsonObject().get("account_id").getAsString())) {
                return user.getAsJsonObject();
            }
        }
        throw new AssertionError("no SDK user for " + phone);
    }

    private JsonObject sdkRewards() {
        // Live SDK rewards object of the first phone's user; edits here change what the v2 rewards
        // screen loads.
        return sdkUser(SARA).getAsJsonObject("rewards");
    }

    /** The v2 rewards screen, as the rewards link (ixviria://open?page=rewards) opens it. */
    private DwApp openRewardsV2(float balance) throws Exception {
        DwApp main = signIn(SARA);
        // Set after sign-in but before the fragment is shown, so the screen loads this value. A
        // float 250 prints as "250.0", giving units, a space, then "250.0".
        sdkRewards().addProperty("balance", balance);
        main.showFragment("RewardsFragment");
        showsOrFail(main, RewardsHelper.settings().rewardUnits + " " + balance);
        // Waits until the list has laid out at least one row, then opens the first reward through
        // its image.
        assertTrue(String.valueOf(main.getSupportFragmentManager().getFragments()), AppRun.waitFor(() -> main.findViewById(R.id.rewards_list) != null
                && ((RecyclerView) main.findViewById(R.id.rewards_list)).getChildCount() > 0, 20000));
        ((RecyclerView) main.findViewById(R.id.rewards_list)).getChildAt(0).findViewById(R.id.image).performClick();
        // Idling lets the reward's detail show before the caller looks for its values.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    @Test
    public void claimingAV2RewardTakesItsValueFromTheBalance() throws Exception {
        // Balance of 250, so claiming the 50 value should leave 200.0.
        DwApp main = openRewardsV2(250);

        // Value buttons are labelled with the units and the amount with no space, unlike the
        // balance text.
        AppRun.click(main, RewardsHelper.settings().rewardUnits + "50");
        clickPositive();

        showsOrFail(main, RewardsHelper.settings().rewardUnits + " 200.0");
        // The server's stored balance drops as well, 250 - 50 = 200, within 0.001.
        assertEquals(200f, sdkRewards().get("balance").getAsFloat(), 0.001);
    }

    @Test
    public void aV2RewardValueAboveTheBalanceIsNotOffered() throws Exception {
        // Balance of 60: the 100 value exceeds it, so its button is disabled and the
        // insufficient-funds text shows.
        DwApp main = openRewardsV2(60);

        showsOrFail(main, main.getString(R.string.rewards_insufficient_funds));
        assertFalse(row(main, RewardsHelper.settings().rewardUnits + "100").findViewById(R.id.button).isEnabled());
    }

    // ---- programme status, points, weekly scores

    @Test
    public void driveProgrammeShowsTheStatusAndWeeklyScores() throws Exception {
        DwApp main = signIn(SARA);
        // Tab 4 holds the drive programme entry.
        openTab(main, 4);

        clickWhenShown(main, main.getString(R.string.menu_tawuniya_drive));

        // Bronze status in the default data; the expanded weeks show the scores 80 and 40.
        showsOrFail(main, main.getString(R.string.status_bronze));
        expandWeeks(main);
        assertTrue(AppRun.visibleTexts(main).containsAll(Arrays.asList("80", "40")));
    }

    @Test
    public void aPrimaryDriverSeesTheirPointsOnTheProgrammeScreen() throws Exception {
        // Changed before sign-in, so it is in place when signIn loads the end program.
        appUser(SARA).addProperty("driverType", "PRIMARY_DRIVER");
        DwApp main = signIn(SARA);
        openTab(main, 4);

        clickWhenShown(main, main.getString(R.string.menu_tawuniya_drive));

        TextView points = main.findViewById(R.id.points);
        // The points view must be shown and non-empty; its value is not checked.
        assertTrue(AppRun.waitFor(() -> points.isShown() && points.getText().length() > 0, 20000));
    }

    @Test
    public void aPlanHoldersDrivePageListsTheWeeklyPointsOfThePlansDrivers() throws Exception {
        // As a planholder, the expanded weeks list the plan's drivers with their weekly points,
        // here 65 and 40.
        appUser(SARA).addProperty("driverType", "PLANHOLDER");
        DwApp main = signIn(SARA);
        openTab(main, 4);

        clickWhenShown(main, main.getString(R.string.menu_tawuniya_drive));

        expandWeeks(main);
        assertTrue(AppRun.visibleTexts(main).containsAll(Arrays.asList("Sara Alharbi", "65", "40")));
    }

    /** Opens each week of the points list (newest two weeks of the plan) to show its drivers. */
    private static void expandWeeks(DwApp main) {
        RecyclerView weeks = main.findViewById(R.id.points_rv);
        // Exactly two week rows are expected; the wait fails on any other count.
        assertTrue(AppRun.waitFor(() -> weeks.getChildCount() == 2, 20000));
        // Clicking each row expands it, and a driver name from the plan appearing shows the
        // expansion took effect.
        weeks.getChildAt(0).performClick();
        weeks.getChildAt(1).performClick();
        showsOrFail(main, "Omar Alqahtani");
    }

    // ---- online assessments

    @Test
    public void anAssessmentAnsweredAndSentShowsAsCompleted() throws Exception {
        DwApp main = signIn(SARA);
        openTab(main, 4);
        // Online assessments are also reached from tab 4.
        clickWhenShown(main, main.getString(R.string.online_assessments));

        clickWhenShown(main, main.getString(R.string.get_started));
        clickWhenShown(main, main.getString(R.string.online_questionnaire_start));
        showsOrFail(main, "Three seconds");
        // Next stays disabled until an option is chosen.
        assertFalse(main.findViewById(R.id.next_question).isEnabled());
        // Answers and Next clicks in screen order: one option for the first question, two for the
        // second, then one for the third.
        for (String answer : new String[]{"Three seconds", "Next", "Using a phone", "Eating", "Next", "At night and in poor visibility"}) {
            clickWhenShown(main, answer);
        }
        UserAnswersDao answers = DwApplication.getApplication().getAppDatabase().userAnswersDao();
        // Before Done, the local database holds three answer rows.
        assertEquals(3, answers.getAll().subscribeOn(Schedulers.io()).blockingFirst().size());
        AppRun.click(main, main.getString(R.string.done));

        // out_of formatted with 3 and 3, meaning every answer scored.
        showsOrFail(main, main.getString(R.string.out_of, 3, 3));
        // The server recorded a userScore of 3 for assessment 101.
        assertEquals(3, appUser(SARA).getAsJsonObject("answers").getAsJsonObject("101").getAsJsonObject("score").get("userScore").getAsInt());
        main.onBackPressed();
        showsOrFail(main, main.getString(R.string.completed));
        // Viewing the result loads it from the server.
        AppRun.click(main, main.getString(R.string.view_result));
        // the result fetched from the server: the answers kept on the phone are dropped
        assertTrue(AppRun.waitFor(() -> answers.getAll().subscribeOn(Schedulers.io()).blockingFirst().isEmpty(), 20000));
        clickWhenShown(main, main.getString(R.string.done));
        showsOrFail(main, "Three seconds");
        // The first view with this text is the option; its colour marks it as the correct answer.
        TextView right = (TextView) viewWithText(main.getWindow().getDecorView(), "Three seconds");
        assertEquals(main.getResources().getColor(R.color.correct_option), right.getCurrentTextColor());
    }

    // ---- profile

    @Test
    public void profileTabShowsTheDriverAndTakesAndDeletesAPhoto() throws Exception {
        DwApp main = signIn(SARA);
        // Camera and storage permissions are granted so the avatar options can start the camera.
        shadowOf(DwApplication.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        openTab(main, 3);
        // The profile shows the phone number and the plan holder and primary driver label.
        showsOrFail(main, SARA);
        assertTrue(AppRun.visibleTexts(main).contains(main.getString(R.string.plan_holder_and_primary_driver)));
        main.findViewById(R.id.editAvatar).performClick();
        shadowOf(getMainLooper()).idle();
        android.app.AlertDialog options = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the avatar options starts the camera; the loop below finds the capture intent
        // among the recorded starts.
        options.getListView().performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        Intent capture = null;
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        // Drains every recorded start, keeping the last ACTION_IMAGE_CAPTURE intent.
        while ((next = shadowOf(main).getNextStartedActivityForResult()) != null) {
            if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction())) {
                capture = next.intent;
            }
        }
        assertNotNull(capture);
        // An 8x8 bitmap is returned as the camera's "data" extra.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, photo);

        // The upload is complete once the SDK user has photo_url.
        assertTrue(AppRun.waitFor(() -> sdkUser(SARA).has("photo_url"), 20000));

        // deleting the photo removes it on the server too
        main.findViewById(R.id.editAvatar).performClick();
        // Item 2 of the avatar options deletes the photo; its confirmation dialog's positive
        // button follows.
        shadowOf(getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // photo_url is gone from the server's user.
        assertTrue(AppRun.waitFor(() -> !sdkUser(SARA).has("photo_url"), 20000));
    }
}
