package com.talvario.sdk;

import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.LanteTraApiService;
import com.talvario.ixviria.api.NetworkUtils;
import com.talvario.ixviria.api.request.PinRequest;
import com.talvario.ixviria.api.response.PinResponse;
import com.talvario.ixviria.api.response.UserResponse;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.clog.CLogger;
import com.talvario.sdk.types.AppFriend;
import com.talvario.sdk.types.AppFriends;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.ClaimBadgeResponse;
import com.talvario.sdk.types.ClaimBadgesRequest;
import com.talvario.sdk.types.ClaimRewardRequest;
import com.talvario.sdk.types.ClaimRewardResponse;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTip;
import com.talvario.sdk.types.DrivingTips;
import com.talvario.sdk.types.EmailSupportRequest;
import com.talvario.sdk.types.EmailSupportResponse;
import com.talvario.sdk.types.FacebookProfileRequest;
import com.talvario.sdk.types.FacebookProfileResponse;
import com.talvario.sdk.types.FriendRequestsResponse;
import com.talvario.sdk.types.GetRewardsBalanceResponse;
import com.talvario.sdk.types.InviteFriendRequest;
import com.talvario.sdk.types.InviteFriendResponse;
import com.talvario.sdk.types.InviteFriendsResponse;
import com.talvario.sdk.types.Leaderboard;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.talvario.sdk.types.ProfilePhotoResponse;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.SearchUsernameResponse;
import com.talvario.sdk.types.SetTagUserRequest;
import com.talvario.sdk.types.SetTagUserResponse;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.TagSummaries;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.types.UserSummaryResponse;
import com.talvario.sdk.internal.types.TagStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Credentials;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
    private final AuthEvents authEvents = new AuthEvents();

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
        BusProvider.getInstance().register(authEvents);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(authEvents);
        BackendStandIn.stopDefault();
        AppRun.reset();
    }

    /** Requests a PIN for EMAIL and returns the one the server sent. */
    private String requestPin() {
        return requestPin(EMAIL);
    }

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

    private AuthPinResponse<Profile> authenticate(String email, String pin) {
        AtomicReference<AuthPinResponse<Profile>> result = new AtomicReference<>();
        model.getAccountManager().authenticatePin(new AuthPinRequest(pin).withEmail(email), result::set);
        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        return result.get();
    }

    @Test
    public void pinSignInAuthenticatesAndPostsAuthChange() {
        assertFalse(model.isAuthenticated());

        AuthPinResponse<Profile> response = authenticate(requestPin());

        assertTrue(response.isSuccess);
        assertTrue(model.isAuthenticated());
        assertTrue(authEvents.seen.contains(AuthStateChange.AUTHENTICATED));
        assertEquals(CustomerType.LANTETRA, model.getAccountManager().getCustomerType());
        assertEquals(EMAIL, model.getAccountManager().getUserEmail());
    }

    @Test
    public void appApiAuthCodeSignsInToTheSdkOnce() {
        DwApplication app = DwApplication.getApplication();
        LanteTraApiService api = LanteTraApi.getInstance().getLanteTraApiService();
        String appAuth = Credentials.basic(app.getString(com.talvario.ixviria.R.string.username),
                app.getString(com.talvario.ixviria.R.string.password));
        api.requestPin(appAuth, new com.talvario.ixviria.api.request.RequestPinRequest("0501234567", "Sara", "Alharbi"),
                app.getString(com.talvario.ixviria.R.string.request_pin)).subscribeOn(Schedulers.io()).blockingFirst();
        PinRequest pinRequest = new PinRequest();
        pinRequest.cellPhoneNumber = "0501234567";
        pinRequest.pin = server.state.getAsJsonObject("app_api").getAsJsonObject("issued_pins")
                .getAsJsonObject("0501234567").get("pin").getAsString();
        PinResponse verified = api.verifyPin(appAuth, pinRequest, app.getString(com.talvario.ixviria.R.string.verify_pin))
                .subscribeOn(Schedulers.io()).blockingFirst();
        AtomicReference<AuthPinResponse<Profile>> result = new AtomicReference<>();

        model.getAccountManager().authenticatePin(
                new AuthPinRequest(verified.result.authCode).withAccountId(verified.result.userId), result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertTrue(model.isAuthenticated());
        assertEquals("Sara", result.get().profile.firstName);
        AtomicReference<AuthPinResponse<Profile>> again = new AtomicReference<>();
        model.getAccountManager().authenticatePin(
                new AuthPinRequest(verified.result.authCode).withAccountId(verified.result.userId), again::set);
        assertTrue(AppRun.waitFor(() -> again.get() != null, 10000));
        assertFalse(again.get().isSuccess);
    }

    @Test
    public void dashboardUserScoresComeFromTheUsersTrips() {
        authenticate(requestPin());
        AtomicReference<UserResponse> result = new AtomicReference<>();
        AtomicReference<Throwable> refused = new AtomicReference<>();

        NetworkUtils.getUser(RuntimeEnvironment.getApplication(), 1001, observer(result::set, refused::set));
        NetworkUtils.getUser(RuntimeEnvironment.getApplication(), 1002, observer(r -> { }, refused::set));

        assertTrue(AppRun.waitFor(() -> result.get() != null && refused.get() != null, 10000));
        assertEquals(82.5, result.get().overall, 0.001);
        assertEquals(31, result.get().trips);
        assertEquals(74.5, result.get().roads, 0.001);
        assertEquals("2025-12-18", result.get().date);
    }

    private static <T> io.reactivex.Observer<T> observer(java.util.function.Consumer<T> onNext,
                                                       java.util.function.Consumer<Throwable> onError) {
        return new io.reactivex.observers.DisposableObserver<T>() {
            @Override
            public void onNext(T t) {
                onNext.accept(t);
            }

            @Override
            public void onError(Throwable e) {
                onError.accept(e);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    @Test
    public void tagUserFlagIsStoredAndCached() {
        authenticate(requestPin());
        AtomicReference<SetTagUserResponse> result = new AtomicReference<>();

        model.getAccountManager().setTagUser(new SetTagUserRequest(false), result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertFalse(model.getAccountManager().isTagUser());
        assertFalse(server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject()
                .get("tag_user").getAsBoolean());
    }

    @Test
    public void facebookLinkWithAutoFriendingIsCached() {
        authenticate(requestPin());
        FacebookProfileRequest rq = new FacebookProfileRequest();
        rq.setFacebookToken("fb-token");
        rq.setAutofriendingEnabled(true);
        AtomicReference<FacebookProfileResponse> result = new AtomicReference<>();

        model.getAccountManager().pushFacebookProfile(rq, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertTrue(model.getAccountManager().isFacebookLinked());
        assertTrue(model.getAccountManager().isFacebookAutoFriendingEnabled());
    }

    @Test
    public void autoFriendingWithoutFacebookLinkIsRefused() {
        authenticate(requestPin());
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
        assertTrue(AppRun.waitFor(() -> user.has("initial_location"), 10000));
        assertEquals(-26.2f, user.getAsJsonObject("initial_location").get("lat").getAsFloat(), 0.0001f);
    }

    @Test
    public void profilePhotoIsStoredAndEmptyPhotoDeletesIt() {
        authenticate(requestPin());
        AtomicReference<ProfilePhotoResponse> stored = new AtomicReference<>();
        model.getAccountManager().pushProfilePhoto(new ProfilePhotoRequest("aGVsbG8="), stored::set);
        assertTrue(AppRun.waitFor(() -> stored.get() != null, 10000));
        assertTrue(stored.get().photoUrl.startsWith("http://127.0.0.1:8089/photos/1001-"));
        AtomicReference<ProfilePhotoResponse> deleted = new AtomicReference<>();

        model.getAccountManager().pushProfilePhoto(new ProfilePhotoRequest(""), deleted::set);

        assertTrue(AppRun.waitFor(() -> deleted.get() != null, 10000));
        assertTrue(deleted.get().isSuccess);
        assertEquals(null, deleted.get().photoUrl);
    }

    @Test
    public void wrongPinGivesInvalidPinError() {
        String pin = requestPin();
        String wrong = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);

        AuthPinResponse<Profile> response = authenticate(wrong);

        assertFalse(response.isSuccess);
        assertEquals(400, response.httpCode);
        assertEquals(AppServerErrorCode.INVALID_PIN, response.errorResult.errorCode);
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
        assertEquals(82.5f, model.getAccountManager().getUserSummary().score, 0.001f);
        assertEquals(31, model.getAccountManager().getUserSummary().tripMetrics.userScoreTrips);
    }

    @Test
    public void deregisterSignsOutAndEndsTheSession() {
        authenticate(requestPin());
        AtomicReference<AppServerResponse> result = new AtomicReference<>();

        model.getAccountManager().deregisterDevice(result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertFalse(model.isAuthenticated());
        assertTrue(authEvents.seen.contains(AuthStateChange.DEREGISTERED));
        assertEquals(0, server.state.getAsJsonObject("sdk").getAsJsonObject("sessions").size());
    }

    @Test
    public void userCallWithoutSessionIsDeauthorized() {
        AtomicReference<UserSummaryResponse> deauthorized = new AtomicReference<>();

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
    public void pullRewardsBalanceCachesTheBalance() {
        authenticate(requestPin());
        AtomicReference<GetRewardsBalanceResponse> result = new AtomicReference<>();

        model.getScoreManager().pullRewardsBalance(Delay.NONE, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertEquals(250f, model.getScoreManager().getRewardsBalance(), 0.001f);
    }

    @Test
    public void claimBadgeMarksItClaimed() {
        authenticate(requestPin());
        AtomicReference<ClaimBadgeResponse> result = new AtomicReference<>();

        model.getScoreManager().pushClaimBadge(new ClaimBadgesRequest(Collections.singletonList("first_trip")), result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        Badge claimed = null;
        for (Badge badge : result.get().badges) {
            if ("first_trip".equals(badge.id)) {
                claimed = badge;
            }
        }
        assertTrue(claimed.claimed);
    }

    @Test
    public void supportEmailIsSentFromTheAccountEmail() {
        authenticate(requestPin());
        AtomicReference<EmailSupportResponse> result = new AtomicReference<>();

        model.getSupportManager().emailSupportRequest(new EmailSupportRequest("The app stopped recording"), result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        JsonArray sent = server.state.getAsJsonObject("sdk").getAsJsonArray("support_emails");
        assertEquals(EMAIL, sent.get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void registerCreatesTheAccountAndSignsIn() {
        Profile profile = new Profile();
        profile.email = "lina@example.com";
        profile.firstName = "Lina";
        AtomicReference<RegisterResponse<Profile>> result = new AtomicReference<>();

        model.getAccountManager().register(profile, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertTrue(model.isAuthenticated());
        assertTrue(authEvents.seen.contains(AuthStateChange.AUTHENTICATED));
        assertEquals("lina@example.com", model.getAccountManager().getUserEmail());
    }

    @Test
    public void claimRewardLowersTheBalance() {
        authenticate(requestPin());
        AtomicReference<ClaimRewardResponse> result = new AtomicReference<>();

        model.getScoreManager().claimReward(new ClaimRewardRequest("coffee voucher", 100f), result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertEquals(150f, model.getScoreManager().getRewardsBalance(), 0.001f);
    }

    @Test
    public void pushProfileStoresTheEditOnTheServer() {
        authenticate(requestPin());
        AtomicReference<Profile> pulled = new AtomicReference<>();
        model.getAccountManager().pullProfile(Delay.NONE, pulled::set);
        assertTrue(AppRun.waitFor(() -> pulled.get() != null, 10000));
        Profile edited = pulled.get();
        edited.city = "Durban";
        AtomicReference<Profile> result = new AtomicReference<>();

        model.getAccountManager().pushProfile(edited, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertEquals("Durban", result.get().city);
        assertEquals("Durban", server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0)
                .getAsJsonObject().get("city").getAsString());
        assertEquals(CustomerType.LANTETRA, model.getAccountManager().getCustomerType());
    }

    @Test
    public void deviceSettingReachesTheServer() {
        authenticate(requestPin());
        JsonObject sara = server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject();

        model.getDeviceSettingsManager().setNotifyOnNewResults(false);

        assertTrue(AppRun.waitFor(() -> {
            synchronized (server.state) {
                return sara.has("device_settings");
            }
        }, 10000));
        JsonObject settings = sara.getAsJsonObject("device_settings").entrySet().iterator().next().getValue().getAsJsonObject();
        assertFalse(settings.get("notify_on_new_results").getAsBoolean());
        assertFalse(model.getDeviceSettingsManager().isNotifyOnNewResults());
    }

    @Test
    public void trialPastItsExpirationDateHasNoDaysLeft() {
        authenticate("tom@example.com", requestPin("tom@example.com"));

        assertEquals(CustomerType.TRIAL, model.getAccountManager().getCustomerType());
        assertTrue(model.getAccountManager().getDaysRemainingInTrial() < 0);
    }

    @Test
    public void pullTripListGivesSeededTripsAndSetModeIsStored() {
        authenticate(requestPin());
        AtomicReference<TripList> result = new AtomicReference<>();

        model.getTripManager().pullTripList(Delay.NONE, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertEquals(3, result.get().trips.size());
        ProcessedTripSummary latest = result.get().trips.get(0);
        assertEquals("drv-1001-3", latest.driveId);
        assertEquals("Centurion", latest.start.getLocality());
        assertEquals(UserTransportationMode.PASSENGER, model.getTripManager().getEffectiveLabel(latest));

        model.getTripManager().setUserTransportationMode(latest.driveId, UserTransportationMode.BUS);

        assertEquals(UserTransportationMode.BUS, model.getTripManager().getEffectiveLabel(latest));
        JsonObject user = server.state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject();
        assertTrue(AppRun.waitFor(() -> user.has("trip_labels")
                && user.getAsJsonObject("trip_labels").has("drv-1001-3"), 10000));
        assertEquals("BUS", user.getAsJsonObject("trip_labels").getAsJsonObject("drv-1001-3")
                .get("user_transportation_mode").getAsString());
    }

    @Test
    public void pullLeaderboardRanksUsersByScore() {
        authenticate(requestPin());
        AtomicReference<Leaderboard> result = new AtomicReference<>();

        model.getLeaderboardManager().pullLeaderboard(Delay.NONE, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        Leaderboard.Category overall = result.get().categories.get(0);
        assertEquals("Sara Nkosi", overall.topUsers.get(0).name);
        assertTrue(overall.topUsers.get(0).isYou);
        assertEquals("1", overall.userRank.rank);
    }

    private List<String> names(AppFriends friends) {
        List<String> names = new ArrayList<>();
        for (AppFriend friend : friends.friends) {
            names.add(friend.name);
        }
        return names;
    }

    @Test
    public void acceptedFriendRequestAddsTheFriend() {
        authenticate(requestPin());
        AtomicReference<FriendRequestsResponse> requests = new AtomicReference<>();
        model.getFriendManager().pullFriendRequests(Delay.NONE, requests::set);
        assertTrue(AppRun.waitFor(() -> requests.get() != null, 10000));
        assertEquals("Tom Botha", requests.get().requestsReceived.get(0).fromName);
        AtomicReference<AppFriends> result = new AtomicReference<>();

        model.getFriendManager().pushAcceptFriendInvite(requests.get().requestsReceived.get(0).inviteId, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertEquals(Collections.singletonList("tom.trial"), names(result.get()));
        AtomicReference<FriendRequestsResponse> after = new AtomicReference<>();
        model.getFriendManager().pullFriendRequests(Delay.NONE, after::set);
        assertTrue(AppRun.waitFor(() -> after.get() != null, 10000));
        assertTrue(after.get().requestsReceived.isEmpty());
    }

    @Test
    public void ignoredFriendRequestIsNoLongerOpen() {
        authenticate(requestPin());
        AtomicReference<FriendRequestsResponse> result = new AtomicReference<>();

        model.getFriendManager().pushIgnoreFriendInvite(1, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertTrue(result.get().requestsReceived.isEmpty());
        AtomicReference<AppFriends> friends = new AtomicReference<>();
        model.getFriendManager().pullFriends(Delay.NONE, friends::set);
        assertTrue(AppRun.waitFor(() -> friends.get() != null, 10000));
        assertTrue(friends.get().friends.isEmpty());
    }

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

        assertTrue(AppRun.waitFor(() -> sent.get() != null && !events.seen.isEmpty(), 10000));
        BusProvider.getInstance().unregister(events);
        assertTrue(sent.get().isSuccess);
        assertTrue(events.seen.get(0).success);
        assertEquals("Tom", events.seen.get(0).invitees.get(0).name);
        JsonArray invites = server.state.getAsJsonObject("friends").getAsJsonArray("invites");
        String secret = invites.get(invites.size() - 1).getAsJsonObject().get("secret").getAsString();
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
        model.getFriendManager().pushAcceptFriendInvite(1, accepted::set);
        assertTrue(AppRun.waitFor(() -> accepted.get() != null, 10000));
        AtomicReference<Leaderboard> leaderboard = new AtomicReference<>();
        model.getLeaderboardManager().pullLeaderboard(Delay.NONE, leaderboard::set);
        assertTrue(AppRun.waitFor(() -> leaderboard.get() != null, 10000));
        Leaderboard.TopUser tom = leaderboard.get().categories.get(0).topUsers.get(1);
        assertEquals("Tom Botha", tom.name);
        AtomicReference<AppFriends> result = new AtomicReference<>();

        model.getFriendManager().pushRemoveFriend(tom.friendId, result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertTrue(result.get().isSuccess);
        assertTrue(result.get().friends.isEmpty());
        assertEquals(0, server.state.getAsJsonObject("friends").getAsJsonArray("friendships").size());
    }

    @Test
    public void usernameSearchFindsTheUserInAnyCase() {
        authenticate(requestPin());
        AtomicReference<SearchUsernameResponse> result = new AtomicReference<>();

        model.getFriendManager().validateUsername("TOM.Trial", result::set);

        assertTrue(AppRun.waitFor(() -> result.get() != null, 10000));
        assertEquals(Collections.singletonList("tom.trial"), result.get().usernames);
    }

    /** Collects what the SDK posts on the bus while registered. */
    public static class ServiceEvents {
        public final List<Object> seen = new ArrayList<>();

        @Subscribe
        public void onRecordingLevel(RecordingLevel level) {
            seen.add(level);
        }

        @Subscribe
        public void onStandbyEndDate(StandbyEndDate endDate) {
            seen.add(endDate);
        }

        @Subscribe
        public void onTagSummaries(TagSummaries summaries) {
            seen.add(summaries);
        }

        @Subscribe
        public void onBatteryState(BatteryState state) {
            seen.add(state);
        }

        <T> T last(Class<T> type) {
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
        assertEquals(6, result.get().size());
        assertEquals(DrivingTip.DrivingTipType.BRAKING, result.get().tips.get(0).getTipType());
        AtomicReference<DrivingTips> cached = new AtomicReference<>();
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
        model.getServiceManager().loadStandbyEndTime();

        assertEquals(30, model.getServiceManager().getStandbyDurationMinutes());
        assertTrue(AppRun.waitFor(() -> events.last(StandbyEndDate.class) != null, 10000));
        long end = events.last(StandbyEndDate.class).endDate.getTime();
        assertTrue(end >= before + 30 * 60000L && end <= System.currentTimeMillis() + 30 * 60000L);

        model.getServiceManager().setStandbyDurationMinutes(0);
        model.getServiceManager().loadStandbyEndTime();

        assertEquals(0, model.getServiceManager().getStandbyDurationMinutes());
        assertTrue(AppRun.waitFor(() -> events.last(StandbyEndDate.class).endDate == null, 10000));
        BusProvider.getInstance().unregister(events);
    }

    @Test
    public void recordingLevelFollowsTheServiceBroadcast() {
        ServiceEvents events = new ServiceEvents();
        BusProvider.getInstance().register(events);
        assertEquals(RecordingLevel.LOW, model.getServiceManager().getRecordingLevel());

        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(
                new Intent("com.talvario.action.RECORDING_STATE_CHANGE")
                        .putExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA", (android.os.Parcelable) RecordingLevel.HIGH));

        assertTrue(AppRun.waitFor(() -> events.last(RecordingLevel.class) == RecordingLevel.HIGH, 10000));
        assertEquals(RecordingLevel.HIGH, model.getServiceManager().getRecordingLevel());
        BusProvider.getInstance().unregister(events);
    }

    @Test
    public void connectedTagIsReportedAndSummarised() {
        ServiceEvents events = new ServiceEvents();
        BusProvider.getInstance().register(events);
        assertEquals(null, model.getServiceManager().getConnectedTagMacAddress());
        TagDb.get(RuntimeEnvironment.getApplication()).saveTagStatus(
                new TagStatus("C4:7F:51:00:10:01", null, null, 3, 12), System.currentTimeMillis());

        model.getServiceManager().loadTagSummaries();

        assertEquals("C4:7F:51:00:10:01", model.getServiceManager().getConnectedTagMacAddress());
        assertTrue(AppRun.waitFor(() -> events.last(TagSummaries.class) != null, 10000));
        assertEquals(12, events.last(TagSummaries.class).tags.get(0).tripCount);
        BusProvider.getInstance().unregister(events);
    }

    @Test
    public void batteryStateIsReadFromTheSystem() {
        ServiceEvents events = new ServiceEvents();
        BusProvider.getInstance().register(events);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 20).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));

        model.getServiceManager().loadBatteryState();

        assertTrue(AppRun.waitFor(() -> events.last(BatteryState.class) != null, 10000));
        assertEquals(40, events.last(BatteryState.class).level);
        assertTrue(events.last(BatteryState.class).charging);
        BusProvider.getInstance().unregister(events);
    }

    @Test
    public void deviceLogsReachTheServer() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);

        model.getServiceManager().uploadDeviceLogs();

        JsonArray logs = server.state.getAsJsonObject("sdk").getAsJsonArray("device_logs");
        assertTrue(AppRun.waitFor(() -> {
            synchronized (server.state) {
                return logs.size() > 0;
            }
        }, 20000));
        // the worker deletes each file the server accepted
        assertTrue(AppRun.waitFor(() -> CLogger.getRotatedFiles(RuntimeEnvironment.getApplication()).isEmpty(), 10000));
        JsonObject log = logs.get(0).getAsJsonObject();
        assertTrue(log.get("filename").getAsString().startsWith("device_log_"));
        assertTrue(log.get("text").getAsString().contains(" INFO "));
    }
}
