package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.FacebookProfileRequest;
import com.talvario.sdk.types.FacebookProfileResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.talvario.sdk.types.ProfileLocation;
import com.talvario.sdk.types.ProfilePhotoResponse;
import com.talvario.sdk.types.ProfileSerializer;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.SetTagUserRequest;
import com.talvario.sdk.types.SetTagUserResponse;
import com.talvario.sdk.types.UserSummary;
import com.talvario.sdk.types.UserSummaryResponse;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.concurrent.TimeUnit;

/**
 * The user's account: registration, sign-in by PIN, the profile and user summary kept with the server, and
 * deregistration. The profile pulled from the server is cached as JSON under PREF_PROFILE, the
 * summary under PREF_USER_SUMMARY. Signing in stores the user id and session where UserManager
 * and SdkSecretsProvider read them and posts AuthStateChange.AUTHENTICATED; deregistering clears
 * them and posts DEREGISTERED.
 */
public class AccountManager extends AbstractManager {
    private static final String TAG = "AccountManager";
    public static final String PREF_PROFILE = "com.talvario.ixviria.PROFILE_JSON";
    public static final String PREF_USER_SUMMARY = "com.talvario.ixviria.USER_SUMMARY_JSON";
    public static final String PREF_INITIAL_LOCATION_PUSHED = "com.talvario.ixviria.INITIAL_LOCATION_PUSHED";

    public AccountManager(Model model) {
        super(model);
    }

    /**
     * The email of the cached profile, or null when no profile is cached or it has none.
     */
    public String getUserEmail() {
        JsonObject profile = loadFromJson(TAG, PREF_PROFILE, JsonObject.class);
        if (profile == null) {
            return null;
        }
        JsonElement email = profile.get("email");
        return email == null || email.isJsonNull() ? null : email.getAsString();
    }

    /**
     * The customer type of the cached profile, or null when no profile is cached.
     */
    public CustomerType getCustomerType() {
        Profile profile = getCachedProfile();
        return profile == null ? null : profile.customerType;
    }

    /**
     * True when the cached profile says the user drives with a tag.
     */
    public boolean isTagUser() {
        Profile profile = getCachedProfile();
        return profile != null && Boolean.TRUE.equals(profile.tagUser);
    }

    /**
     * True when the cached profile says the user's trips are scored the TW way.
     */
    public boolean isTwScoring() {
        Profile profile = getCachedProfile();
        return profile != null && Boolean.TRUE.equals(profile.twScoring);
    }

    /**
     * True when the cached profile says the server sets when trips are recorded.
     */
    public boolean isRecordingScheduleActive() {
        Profile profile = getCachedProfile();
        return profile != null && Boolean.TRUE.equals(profile.getDriveRecordingSchedule);
    }

    public boolean isFacebookLinked() {
        Profile profile = getCachedProfile();
        return profile != null && Boolean.TRUE.equals(profile.hasFacebook);
    }

    public boolean isFacebookAutoFriendingEnabled() {
        Profile profile = getCachedProfile();
        return profile != null && Boolean.TRUE.equals(profile.sharingWithFbAutoFriends);
    }

    /**
     * Whole days from now until the cached profile's expiration date, negative once it has
     * passed. An account without an expiration date (or before any profile is cached) has no
     * trial end and gives Integer.MAX_VALUE.
     */
    public int getDaysRemainingInTrial() {
        Profile profile = getCachedProfile();
        if (profile == null || profile.expirationDate == null) {
            return Integer.MAX_VALUE;
        }
        long millis = profile.expirationDate.getTime() - model.getTime();
        return (int) Math.floorDiv(millis, TimeUnit.DAYS.toMillis(1));
    }

    /**
     * The marketing handle of the terms the user signed up under: TERMS_ and the cached profile's
     * handle suffix, or TERMS_TRIAL when there is no suffix (or no profile).
     */
    public String getTermsHandle() {
        Profile profile = getCachedProfile();
        if (profile == null || profile.handleSuffix == null || profile.handleSuffix.isEmpty()) {
            return "TERMS_TRIAL";
        }
        return "TERMS_" + profile.handleSuffix;
    }

    /**
     * The cached user summary, or null before the first successful pullUserSummary.
     */
    public UserSummary getUserSummary() {
        return loadFromJson(TAG, PREF_USER_SUMMARY, UserSummary.class);
    }

    public void register(Profile profile) {
        register(profile, null);
    }

    /**
     * Creates the account with this profile; a new account is signed in as by authenticatePin.
     */
    public void register(Profile profile, QueuedNetworkCallback<RegisterResponse<Profile>> callback) {
        checkPreconditions();
        model.getTaskScheduler().runUniqueTask(new RegisterTask(profile, callback, model), callback);
    }

    public void requestPin(RequestPinRequest request, QueuedNetworkCallback<RequestPinResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runUniqueTask(new RequestPinTask(request, callback, model), callback);
    }

    public void authenticatePin(AuthPinRequest request, QueuedNetworkCallback<AuthPinResponse<Profile>> callback) {
        checkPreconditions();
        model.getTaskScheduler().runUniqueTask(new AuthenticatePinTask(request, callback, model), callback);
    }

    /**
     * Ends the session with the server. The device forgets the user whatever the server answers,
     * so a session the server no longer knows cannot keep the user signed in.
     */
    public void deregisterDevice(QueuedNetworkCallback<DeauthorizeDeviceResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runUniqueTask(new DeregisterTask(callback, model), callback);
    }

    public void pullProfile(Delay delay, QueuedNetworkCallback<Profile> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new GetProfileTask(callback, model), delay, callback);
    }

    /**
     * Sends the edited profile; the profile the server answers with replaces the cached one.
     */
    public void pushProfile(Profile profile, QueuedNetworkCallback<Profile> callback) {
        checkPreconditions();
        model.getTaskScheduler().runUniqueTask(new UpdateProfileTask(profile, callback, model), callback);
    }

    public void pullUserSummary(Delay delay, QueuedNetworkCallback<UserSummaryResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new GetUserSummaryTask(callback, model), delay, callback);
    }

    /**
     * Tells the server whether the user drives with a tag; the answer's flag replaces the cached
     * profile's.
     */
    public void setTagUser(SetTagUserRequest request, QueuedNetworkCallback<SetTagUserResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new SetTagUserTask(request, callback, model), Delay.NONE, callback);
    }

    /**
     * Sends a new profile photo (an empty one deletes it); the answer, with the photo's URL, is
     * also posted on the bus.
     */
    public void pushProfilePhoto(ProfilePhotoRequest request, QueuedNetworkCallback<ProfilePhotoResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new ProfilePhotoTask(request, callback, model), Delay.NONE, callback);
    }

    /**
     * Links the Facebook account and/or sets auto-friending; the server's answer replaces the
     * cached profile's Facebook flags.
     */
    public void pushFacebookProfile(FacebookProfileRequest request, QueuedNetworkCallback<FacebookProfileResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new FacebookProfileTask(request, callback, model), Delay.NONE, callback);
    }

    /**
     * Sends the device's last known location (GPS, else network) as the profile's initial location,
     * once per sign-in: nothing is sent when signed out, when it was already sent, or when no
     * usable location is known yet (the location providers or permission may come later).
     */
    public void pushInitialLocationIfNecessary() {
        checkPreconditions();
        if (!model.isAuthenticated() || Sp.get(context).getBoolean(PREF_INITIAL_LOCATION_PUSHED, false)) {
            return;
        }
        Location location = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            if (locationManager != null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            CLog.w(TAG, "pushInitialLocationIfNecessary: no location access " + e.getMessage());
        }
        if (location == null) {
            CLog.v(TAG, "pushInitialLocationIfNecessary: no location known yet");
            return;
        }
        ProfileLocation profileLocation = new ProfileLocation((float) location.getLatitude(), (float) location.getLongitude());
        if (!profileLocation.isSane()) {
            return;
        }
        model.getTaskScheduler().runUniqueTask(new InitialLocationTask(profileLocation, null, model), null);
    }

    public void loadProfile() {
        // With a null callback, the result reaches listeners only through the bus.
        loadProfile(null);
    }

    /**
     * Reads the cached profile on a new thread; a cached profile is posted on the bus, and the
     * callback gets it (or null when nothing is cached).
     */
    public void loadProfile(final Callback<Profile> callback) {
        checkPreconditions();
        CLog.v(TAG, "loadProfile");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Profile profile = getCachedProfile();
                if (profile != null) {
                    BusProvider.getInstance().post(profile);
                }
                postCallback(callback, profile);
            }
        }).start();
    }

    private Profile getCachedProfile() {
        Profile profile = loadFromJson(TAG, PREF_PROFILE, Profile.class);
        if (profile != null) {
            profile.isSuccess = true;
            profile.setCached(true);
        }
        return profile;
    }

    /**
     * Stores a sign-in the server answered; false (nothing stored) when it lacks the user or the
     * session.
     */
    private boolean storeSignIn(long shortUserId, String sessionId, String userId, Profile profile) {
        if (shortUserId == 0 || sessionId == null) {
            CLog.e(TAG, "sign-in answered without a user or session");
            return false;
        }
        SharedPreferences.Editor editor = Sp.get(context).edit();
        editor.putLong("short_user_id", shortUserId);
        editor.putString("session_id", sessionId);
        editor.putString("user_id", userId);
        // an encrypted copy from an earlier sign-in would win over the new values
        editor.remove("encrypted_session_id");
        editor.remove("encrypted_user_id");
        if (profile != null) {
            saveToJson(TAG, editor, PREF_PROFILE, profile, Profile.class);
        }
        editor.commit();
        CLog.i(TAG, "signed in shortUserId=" + shortUserId);
        return true;
    }

    private void clearSignIn() {
        SharedPreferences.Editor editor = Sp.get(context).edit();
        editor.remove("short_user_id");
        editor.remove("session_id");
        editor.remove("user_id");
        editor.remove("encrypted_session_id");
        editor.remove("encrypted_user_id");
        editor.remove(PREF_PROFILE);
        editor.remove(PREF_USER_SUMMARY);
        editor.remove(PREF_INITIAL_LOCATION_PUSHED);
        editor.commit();
        CLog.i(TAG, "signed out");
    }

    public class RequestPinTask extends AppServerAsyncTask<RequestPinRequest, RequestPinResponse> {
        public RequestPinTask(RequestPinRequest request, QueuedNetworkCallback<RequestPinResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/request_pin", request,
                    new TypeToken<RequestPinRequest>() {
                    }.getType(), new TypeToken<RequestPinResponse>() {
                    }.getType(), callback, "RequestPinTask", model);
        }
    }

    public class AuthenticatePinTask extends AppServerAsyncTask<AuthPinRequest, AuthPinResponse<Profile>> {
        public AuthenticatePinTask(AuthPinRequest request, QueuedNetworkCallback<AuthPinResponse<Profile>> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/authenticate_pin", request,
                    new TypeToken<AuthPinRequest>() {
                    }.getType(), new TypeToken<AuthPinResponse<Profile>>() {
                    }.getType(), callback, "AuthenticatePinTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(AuthPinResponse<Profile> response) {
            if (response.isSuccess) {
                response.isSuccess = storeSignIn(response.shortUserId, response.sessionId, response.userId,
                        response.profile);
            }
        }

        @Override
        public void onPostExecuteCallback(AuthPinResponse<Profile> response) {
            if (response.isSuccess) {
                BusProvider.getInstance().post(AuthStateChange.AUTHENTICATED);
            }
        }
    }

    /**
     * A profile as it is sent to the server: written by ProfileSerializer, which leaves out what
     * only the server sets.
     */
    private static JsonElement serializeProfile(Profile profile) {
        return GsonHelper.getBuilder().registerTypeAdapter(Profile.class, new ProfileSerializer()).create()
                .toJsonTree(profile, Profile.class);
    }

    public class RegisterTask extends AppServerAsyncTask<JsonElement, RegisterResponse<Profile>> {
        public RegisterTask(Profile profile, QueuedNetworkCallback<RegisterResponse<Profile>> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/register", serializeProfile(profile), JsonElement.class, new TypeToken<RegisterResponse<Profile>>() {
                    }.getType(), callback, "RegisterTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(RegisterResponse<Profile> response) {
            if (response.isSuccess) {
                response.isSuccess = storeSignIn(response.shortUserId, response.sessionId, response.userId,
                        response.profile);
            }
        }

        @Override
        public void onPostExecuteCallback(RegisterResponse<Profile> response) {
            if (response.isSuccess) {
                BusProvider.getInstance().post(AuthStateChange.AUTHENTICATED);
            }
        }
    }

    public class DeregisterTask extends AppServerAsyncTask<Void, DeauthorizeDeviceResponse> {
        public DeregisterTask(QueuedNetworkCallback<DeauthorizeDeviceResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/deregister", null, null,
                    new TypeToken<DeauthorizeDeviceResponse>() {
                    }.getType(), callback, "DeregisterTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(DeauthorizeDeviceResponse response) {
            if (!response.isSuccess) {
                CLog.w(TAG, "deregister failed on the server (httpCode=" + response.httpCode + "); signing out here");
            }
            clearSignIn();
        }

        @Override
        public void onPostExecuteCallback(DeauthorizeDeviceResponse response) {
            BusProvider.getInstance().post(AuthStateChange.DEREGISTERED);
        }
    }

    public class GetProfileTask extends AppServerAsyncTask<Void, Profile> {
        public GetProfileTask(QueuedNetworkCallback<Profile> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_profile", null, null,
                    new TypeToken<Profile>() {
                    }.getType(), callback, "GetProfileTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(Profile profile) {
            if (profile.isSuccess) {
                saveToJson("GetProfileTask", PREF_PROFILE, profile, Profile.class);
            }
        }
    }

    public class UpdateProfileTask extends AppServerAsyncTask<JsonElement, Profile> {
        public UpdateProfileTask(Profile profile, QueuedNetworkCallback<Profile> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/update_profile", serializeProfile(profile), JsonElement.class,
                    new TypeToken<Profile>() {
                    }.getType(), callback, "UpdateProfileTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(Profile profile) {
            if (profile.isSuccess) {
                saveToJson("UpdateProfileTask", PREF_PROFILE, profile, Profile.class);
            }
        }
    }

    public class SetTagUserTask extends AppServerAsyncTask<SetTagUserRequest, SetTagUserResponse> {
        public SetTagUserTask(SetTagUserRequest request, QueuedNetworkCallback<SetTagUserResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/set_tag_user", request,
                    new TypeToken<SetTagUserRequest>() {
                    }.getType(), new TypeToken<SetTagUserResponse>() {
                    }.getType(), callback, "SetTagUserTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(SetTagUserResponse response) {
            Profile profile = loadFromJson(TAG, PREF_PROFILE, Profile.class);
            if (response.isSuccess && profile != null) {
                profile.tagUser = response.tagUser;
                saveToJson("SetTagUserTask", PREF_PROFILE, profile, Profile.class);
            }
        }
    }

    public class ProfilePhotoTask extends AppServerAsyncTask<ProfilePhotoRequest, ProfilePhotoResponse> {
        public ProfilePhotoTask(ProfilePhotoRequest request, QueuedNetworkCallback<ProfilePhotoResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/set_profile_photo", request,
                    new TypeToken<ProfilePhotoRequest>() {
                    }.getType(), new TypeToken<ProfilePhotoResponse>() {
                    }.getType(), callback, "ProfilePhotoTask", model);
        }
    }

    public class GetUserSummaryTask extends AppServerAsyncTask<Void, UserSummaryResponse> {
        public GetUserSummaryTask(QueuedNetworkCallback<UserSummaryResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_user_summary", null, null,
                    new TypeToken<UserSummaryResponse>() {
                    }.getType(), callback, "GetUserSummaryTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(UserSummaryResponse response) {
            if (response.isSuccess && response.userSummary != null) {
                saveToJson("GetUserSummaryTask", PREF_USER_SUMMARY, response.userSummary, UserSummary.class);
            }
        }
    }

    public class FacebookProfileTask extends AppServerAsyncTask<FacebookProfileRequest, FacebookProfileResponse> {
        public FacebookProfileTask(FacebookProfileRequest request, QueuedNetworkCallback<FacebookProfileResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/set_facebook_profile", request,
                    new TypeToken<FacebookProfileRequest>() {
                    }.getType(), new TypeToken<FacebookProfileResponse>() {
                    }.getType(), callback, "FacebookProfileTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(FacebookProfileResponse response) {
            Profile profile = loadFromJson(TAG, PREF_PROFILE, Profile.class);
            if (response.isSuccess && profile != null) {
                profile.hasFacebook = response.hasFacebook;
                profile.sharingWithFbAutoFriends = response.sharingWithFbAutoFriends;
                saveToJson("FacebookProfileTask", PREF_PROFILE, profile, Profile.class);
            }
        }
    }

    public class InitialLocationTask extends AppServerAsyncTask<ProfileLocation, Profile> {
        public InitialLocationTask(ProfileLocation location, QueuedNetworkCallback<Profile> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/update_profile", location,
                    new TypeToken<ProfileLocation>() {
                    }.getType(), new TypeToken<Profile>() {
                    }.getType(), callback, "InitialLocationTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(Profile profile) {
            if (profile.isSuccess) {
                saveToJson("InitialLocationTask", PREF_PROFILE, profile, Profile.class);
                Sp.get(context).edit().putBoolean(PREF_INITIAL_LOCATION_PUSHED, true).commit();
            }
        }
    }
}