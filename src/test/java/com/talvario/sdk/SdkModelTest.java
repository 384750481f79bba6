/*
 * Exercises the SDK Model's managers against the server: sign-in by emailed PIN, profile and
 * summary calls, support email, friends and invites, leaderboard, username search, driving tips,
 * standby and device log upload. Each call reports through a callback that stores its result in an
 * AtomicReference, and the test polls with AppRun.waitFor until it is set; server.state is the
 * server's JSON, read to check what arrived. Results posted on the Otto bus are caught by small
 * subscriber classes that stay registered only while needed.
 */
package com.talvario.sdk;

import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.clog.CLogger;
import com.talvario.sdk.types.AppFriend;
import com.talvario.sdk.types.AppFriends;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTip;
import com.talvario.sdk.types.DrivingTips;
import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;
import com.talvario.sdk.types.FacebookProfileRequest;
import com.talvario.sdk.types.FacebookProfileResponse;
import com.talvario.sdk.types.FriendRequestsResponse;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.Leaderboard;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.SearchUsernameResponse;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.UserSummaryResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import server.BackendStandIn;
import za.co.lantetra.tawuniya.AppRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SdkModelTest {
    private static final String EMAIL = "sara@example.com";

    private BackendStandIn server;
    private Model model;
    /**
     * Registered on the bus in setUp and unregistered in tearDown, so every test can check which
     * AuthStateChange events were posted.
     */
    private final AuthEvents authEvents = new AuthEvents();

    /**
     * Otto hands each AuthStateChange posted while registered to the Subscribe method, which
     * records them in order.
     */
    public static class AuthEvents {
        public final List<AuthStateChange> seen = new ArrayList<>();

        @Subscribe
        public void onAuthStateChange(AuthStateChange state) {
            seen.add(state);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = BackendStandIn.startDefault();
        model = ((DwApplication) RuntimeEnvironment.getApplication()).getModel();
        // Registration comes before any call, so no auth change caused by the test is missed.
        BusProvider.getInstance().register(authEvents);
    }

    @After
    public void tearDown() {
        // Unregistering keeps the bus from holding this test's subscriber once the test has ended.
        BusProvider.getInstance().unregister(authEvents);
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** Requests a PIN for EMAIL and returns the one the server sent. */
    private String requestPin() {
        return requestPin(EMAIL);
    }

    /**
     * Fails the test unless the request succeeds, then takes the newest outbox entry, which is the
     * PIN just sent as long as nothing else was sent in between.
     */
    private String requestPin(String email) {
        AtomicReference<RequestPinResponse> result = new AtomicReference<>();
        model.getAccountManager().requestPin(RequestPinRequest.withEmail(email), result::set);
        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        JsonArray outbox = server.state.getAsJsonObject("sdk").getAsJsonArray("outbox");
        return outbox.get(outbox.size() - 1).getAsJsonObject().get("pin").getAsString();
    }

    private AuthPinResponse<Profile> authenticate(String pin) {
        return authenticate(EMAIL, pin);
    }

    /**
     * Returns the response whether or not sign-in succeeded, so callers can check failures such as
     * a wrong PIN.
     */
    private AuthPinResponse<Profile> authenticate(String email, String pin) {
        AtomicReference<AuthPinResponse<Profile>> result = new AtomicReference<>();
        model.getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(email), result::set);
        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        return result.get();
    }

    @Test
    public void autoFriendingWithoutFacebookLinkIsRefused() {
        authenticate(requestPin());
        // Asks to turn auto-friending on for an account with no Facebook link; the server must
        // refuse and the local flag must stay off.
        FacebookProfileRequest rq = new FacebookProfileRequest();
        rq.setAutofriendingEnabled(true);
        AtomicReference<FacebookProfileResponse> result = new AtomicReference<>();

        model.getAccountManager().pushFacebookProfile(rq, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertFalse(result.get().isSuccess);
        assertFalse(model.getAccountManager().isFacebookAutoFriendingEnabled());
    }

    @Test
    public void initialLocationReachesTheServer() {
        authenticate(requestPin());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-26.2);
        fix.setLongitude(28.04);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        model.getAccountManager().pushInitialLocationIfNecessary();

        JsonObject user = server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject();
        // The push happens in the background; the server's first user record gains
        // initial_location once it arrives.
        assertTrue(AppRun.waitFor(() -> user.has("initial_location"), 10000));
        // The latitude passes through a float, so it is compared with a 0.0001 tolerance rather
        // than exactly.
        assertEquals(-26.2f, user.getAsJsonObject("initial_location").get("lat").getAsFloat(), 0.0001f);
    }

    @Test
    public void wrongPinGivesInvalidPinError() {
        String pin = requestPin();
        // Builds a four-digit PIN that differs from the one sent: the sent PIN plus one, wrapping
        // at 10000 and padded with zeros; for example 9999 becomes 0000 and 0042 becomes 0043.
        String wrong = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);

        AuthPinResponse<Profile> response = authenticate(wrong);

        assertFalse(response.isSuccess);
        assertEquals(400, response.httpCode);
        assertEquals(AppServerErrorCode.INVALID_PIN, response.errorResult.errorCode);
        // A refused PIN must leave the model signed out and post no AUTHENTICATED event on the
        // bus.
        assertFalse(model.isAuthenticated());
        assertFalse(authEvents.seen.contains(AuthStateChange.AUTHENTICATED));
    }

    @Test
    public void pullUserSummaryCachesWhatTheServerHolds() {
        authenticate(requestPin());
        AtomicReference<UserSummaryResponse> result = new AtomicReference<>();

        model.getAccountManager().pullUserSummary(Delay.NONE, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertNotNull(model.getAccountManager().getUserSummary());
        // 82.5 and 31 are the values the server holds for this user; the check is that the summary
        // is kept in the account manager, not only passed to the callback.
        assertEquals(82.5f, model.getAccountManager().getUserSummary().score, 0.001f);
        assertEquals(31, model.getAccountManager().getUserSummary().tripMetrics.userScoreTrips);
    }

    @Test
    public void userCallWithoutSessionIsDeauthorized() {
        AtomicReference<UserSummaryResponse> deauthorized = new AtomicReference<>();

        // No sign-in happened, so the call has no session; a QueuedNetworkCallback is used because
        // this outcome arrives in deauthorized, not in post.
        model.getAccountManager().pullUserSummary(Delay.NONE, new com.talvario.sdk.types.QueuedNetworkCallback<UserSummaryResponse>() {
            @Override
            public void post(UserSummaryResponse result) {
            }

            @Override
            public void deauthorized(UserSummaryResponse result) {
                deauthorized.set(result);
            }
        });

        assertTrue(AppRun.waitFor(() -> deauthorized.get() != null, 10000));
        assertEquals(AppServerErrorCode.SESSION_EXPIRED, deauthorized.get().errorResult.errorCode);
    }

    @Test
    public void supportEmailIsSentFromTheAccountEmail() {
        authenticate(requestPin());
        AtomicReference<EmailSupportResponse> result = new AtomicReference<>();

        model.getSupportManager().emailSupportRequest(new EmailSupportRequest("The app stopped recording"), result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        JsonArray sent = server.state.getAsJsonObject("sdk").getAsJsonArray("support_emails");
        // The server records the support email with the signed-in account's email as sender,
        // although the request carries only the text.
        assertEquals(EMAIL, sent.get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void trialPastItsExpirationDateHasNoDaysLeft() {
        // The second account is a trial whose expiry date has passed, so the days left come out
        // negative rather than stopping at zero.
        authenticate("tom@example.com", requestPin("tom@example.com"));

        assertEquals(CustomerType.TRIAL, model.getAccountManager().getCustomerType());
        assertTrue(model.getAccountManager().getDaysRemainingInTrial() < 0);
    }

    /**
     * Collects friend names in list order, so two lists compare with equals.
     */
    private List<String> names(AppFriends friends) {
        List<String> names = new ArrayList<>();
        for (AppFriend friend : friends.friends) {
            names.add(friend.name);
        }
        return names;
    }

    @Test
    public void ignoredFriendRequestIsNoLongerOpen() {
        authenticate(requestPin());
        AtomicReference<FriendRequestsResponse> result = new AtomicReference<>();

        // Friend request 1 comes from the server's default data; ignoring it must empty the
        // received requests and must not create a friendship.
        model.getFriendManager().pushIgnoreFriendInvite(1, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertTrue(result.get().requestsReceived.isEmpty());
        AtomicReference<AppFriends> friends = new AtomicReference<>();
        model.getFriendManager().pullFriends(Delay.NONE, friends::set);
        assertTrue(AppRun.waitFor(() -> friends.get() != null, 10000));
        assertTrue(friends.get().friends.isEmpty());
    }

    /**
     * Catches the InviteFriendResponse that the friend manager posts on the bus besides the direct
     * callback.
     */
    public static class InviteEvents {
        public final List<InviteFriendResponse> seen = new ArrayList<>();

        @Subscribe
        public void onContactInvited(InviteFriendResponse response) {
            seen.add(response);
        }
    }

    @Test
    public void emailInviteLinkMakesFriendsWhenAccepted() {
        authenticate(requestPin());
        InviteEvents events = new InviteEvents();
        BusProvider.getInstance().register(events);
        AtomicReference<InviteFriendsResponse> sent = new AtomicReference<>();

        model.getFriendManager().pushInvite(new InviteFriendRequest(
                InviteFriendRequest.getInviteeByEmail("Tom", "tom@example.com")), sent::set);

        // Waits for both the callback and the bus event, then unregisters at once so later events
        // aren't collected.
        assertTrue(AppRun.waitFor(() -> sent.get() != null && !events.seen.isEmpty(), 10000));
        BusProvider.getInstance().unregister(events);
        assertTrue(sent.get().isSuccess);
        assertTrue(events.seen.get(0).success);
        assertEquals("Tom", events.seen.get(0).invitees.get(0).name);
        JsonArray invites = server.state.getAsJsonObject("friends").getAsJsonArray("invites");
        // The secret is read from the server's newest stored invite, as the invitee would get it
        // by email.
        String secret = invites.get(invites.size() - 1).getAsJsonObject().get("secret").getAsString();
        // Signing in as the invitee replaces the inviter's session; accepting must leave the
        // inviter as the only friend.
        authenticate("tom@example.com", requestPin("tom@example.com"));
        AtomicReference<AppFriends> result = new AtomicReference<>();

        model.getFriendManager().pushAcceptFriendInvite(secret, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertEquals(Collections.singletonList("sara.driver"), names(result.get()));
    }

    @Test
    public void inviteToUnknownUsernameFails() {
        authenticate(requestPin());
        InviteEvents events = new InviteEvents();
        BusProvider.getInstance().register(events);
        AtomicReference<InviteFriendsResponse> sent = new AtomicReference<>();

        // An unknown username must fail both through the callback, with ACCOUNT_NOT_FOUND, and in
        // the bus event.
        model.getFriendManager().pushInvite(new InviteFriendRequest(
                InviteFriendRequest.getInviteeByUsername("nobody.here")), sent::set);

        assertTrue(AppRun.waitFor(() -> sent.get() != null && !events.seen.isEmpty(), 10000));
        BusProvider.getInstance().unregister(events);
        assertFalse(sent.get().isSuccess);
        assertEquals(AppServerErrorCode.ACCOUNT_NOT_FOUND, sent.get().errorResult.errorCode);
        assertFalse(events.seen.get(0).success);
    }

    @Test
    public void friendRemovedFromTheLeaderboardLeavesTheList() {
        authenticate(requestPin());
        AtomicReference<AppFriends> accepted = new AtomicReference<>();
        // Accepting request 1 first creates the friendship that the leaderboard then lists.
        model.getFriendManager().pushAcceptFriendInvite(1, accepted::set);
        assertTrue(AppRun.waitFor(() -> accepted.get() != null, 10000));
        AtomicReference<Leaderboard> leaderboard = new AtomicReference<>();
        model.getLeaderboardManager().pullLeaderboard(Delay.NONE, leaderboard::set);
        assertTrue(AppRun.waitFor(() -> leaderboard.get() != null, 10000));
        // The second top user of the first category is the new friend in the server's data; its
        // friendId is what pushRemoveFriend takes.
        Leaderboard.TopUser tom = leaderboard.get().categories.get(0).topUsers.get(1);
        assertEquals("Tom Botha", tom.name);
        AtomicReference<AppFriends> result = new AtomicReference<>();

        model.getFriendManager().pushRemoveFriend(tom.friendId, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertTrue(result.get().friends.isEmpty());
        // Removing must also delete the friendship on the server, not only drop it from the
        // returned list.
        assertEquals(0, server.state.getAsJsonObject("friends").getAsJsonArray("friendships").size());
    }

    @Test
    public void usernameSearchFindsTheUserInAnyCase() {
        authenticate(requestPin());
        AtomicReference<SearchUsernameResponse> result = new AtomicReference<>();

        // The query is in mixed case; the match ignores case and returns the username as stored,
        // in lower case.
        model.getFriendManager().validateUsername("TOM.Trial", result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertEquals(Collections.singletonList("tom.trial"), result.get().usernames);
    }

    /** Collects what the SDK posts on the bus while registered. */
    public static class ServiceEvents {
        public final List<Object> seen = new ArrayList<>();

        @Subscribe
        public void onStandbyEndDate(StandbyEndDate endDate) {
            seen.add(endDate);
        }

        <T> T last(Class<T> type) {
            // Scans from the newest event back, so it returns the latest instance of the type, or
            // null when none was posted.
            for (int i = seen.size() - 1; i >= 0; i--) {
                if (type.isInstance(seen.get(i))) {
                    return type.cast(seen.get(i));
                }
            }
            return null;
        }
    }

    @Test
    public void pulledTipsPutTheWeakestBehaviourFirstAndLoadFromCache() {
        authenticate(requestPin());
        AtomicReference<DrivingTips> result = new AtomicReference<>();

        model.getScoreManager().pullDrivingTips(Delay.NONE, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        // Six tips come back, ordered so the weakest behaviour, braking in the server's data,
        // comes first.
        assertEquals(6, result.get().size());
        assertEquals(DrivingTip.DrivingTipType.BRAKING, result.get().tips.get(0).getTipType());
        AtomicReference<DrivingTips> cached = new AtomicReference<>();
        // loadDrivingTips returns the tips the pull just stored; isCached tells them apart from a
        // fresh pull.
        model.getScoreManager().loadDrivingTips(cached::set);
        assertTrue(AppRun.waitFor(() -> cached.get() != null, 10000));
        assertTrue(cached.get().isCached());
        assertEquals(6, cached.get().size());
    }

    @Test
    public void standbyLastsTheChosenMinutesUntilTurnedOff() {
        ServiceEvents events = new ServiceEvents();
        BusProvider.getInstance().register(events);
        long before = System.currentTimeMillis();

        model.getServiceManager().setStandbyDurationMinutes(30);
        // loadStandbyEndTime posts the end time on the bus as a StandbyEndDate, which
        // ServiceEvents records.
        model.getServiceManager().loadStandbyEndTime();

        assertEquals(30, model.getServiceManager().getStandbyDurationMinutes());
        assertTrue(AppRun.waitFor(() -> events.last(StandbyEndDate.class) != null, 10000));
        long end = events.last(StandbyEndDate.class).endDate.getTime();
        // The end must be 30 minutes after some moment between before and now; for example before
        // = 1,000,000 ms puts end at or after 2,800,000 ms.
        assertTrue(end >= before + 30 * 60000L && end <= System.currentTimeMillis() + 30 * 60000L);

        // Zero minutes turns standby off, and the next StandbyEndDate carries a null end date.
        model.getServiceManager().setStandbyDurationMinutes(0);
        model.getServiceManager().loadStandbyEndTime();

        assertEquals(0, model.getServiceManager().getStandbyDurationMinutes());
        assertTrue(AppRun.waitFor(() -> events.last(StandbyEndDate.class).endDate == null, 10000));
        BusProvider.getInstance().unregister(events);
    }

    @Test
    public void deviceLogsReachTheServer() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Gives the active network internet and validated capabilities, so the device reports a
        // working connection for the log upload.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);

        model.getServiceManager().uploadDeviceLogs();

        JsonArray logs = server.state.getAsJsonObject("sdk").getAsJsonArray("device_logs");
        assertTrue(AppRun.waitFor(() -> {
            // Reads the size while holding server.state's lock, so the read doesn't race the
            // server's writes if they take that lock too.
            synchronized (server.state) {
                return logs.size() > 0;
            }
        }, 20000));
        // the worker deletes each file the server accepted
        assertTrue(AppRun.waitFor(() -> CLogger.getRotatedFiles(RuntimeEnvironment.getApplication()).isEmpty(), 10000));
        JsonObject log = logs.get(0).getAsJsonObject();
        assertTrue(log.get("filename").getAsString().startsWith("device_log_"));
        // A text containing " INFO " shows that log lines with their level were uploaded, not an
        // empty file.
        assertTrue(log.get("text").getAsString().contains(" INFO "));
    }
}
