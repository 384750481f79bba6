// Stand-in for the SDK server's account and score endpoints (/mobile/v3/*): registration, sign-in by PIN,
// sessions, profile, user summary, badges, rewards balance and support email, on the in-memory state under
// the "sdk" key of the seed.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SdkEndpoints {
    /** Error codes as the SDK's AppServerErrorCode keys them. */
    static final int ALREADY_REGISTERED = 1;
    static final int INVALID_DETAILS = 2;
    static final int ACCOUNT_NOT_FOUND = 3;
    static final int INVALID_PIN = 4;
    static final int PIN_EXPIRED = 5;
    static final int SESSION_EXPIRED = 21;
    /** A PIN is void after this many wrong tries. */
    static final int MAX_PIN_ATTEMPTS = 3;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject sdk;
    /** The app API's state, whose verify-PIN auth codes also sign in here. */
    private final JsonObject appApi;
    /** The friendships (FriendEndpoints' state), which mark friends in the leaderboard. */
    private final JsonObject friends;

    private SdkEndpoints(JsonObject sdk, JsonObject appApi, JsonObject friends) {
        this.sdk = sdk;
        this.appApi = appApi;
        this.friends = friends;
        for (String key : new String[]{"pins", "pin_attempts", "sessions"}) {
            if (!sdk.has(key)) {
                sdk.add(key, new JsonObject());
            }
        }
        for (String key : new String[]{"users", "outbox", "support_emails", "tips", "device_logs"}) {
            if (!sdk.has(key)) {
                sdk.add(key, new JsonArray());
            }
        }
    }

    public static void register(BackendStandIn s) {
        if (!s.state.has("sdk")) {
            s.state.add("sdk", new JsonObject());
        }
        if (!s.state.has("app_api")) {
            s.state.add("app_api", new JsonObject());
        }
        if (!s.state.has("friends")) {
            s.state.add("friends", new JsonObject());
        }
        SdkEndpoints e = new SdkEndpoints(s.state.getAsJsonObject("sdk"), s.state.getAsJsonObject("app_api"),
                s.state.getAsJsonObject("friends"));
        s.register("POST /mobile/v3/register", e::register);
        s.register("POST /mobile/v3/request_pin", e::requestPin);
        s.register("POST /mobile/v3/authenticate_pin", e::authenticatePin);
        s.register("GET /mobile/v3/get_profile", e::getProfile);
        s.register("POST /mobile/v3/update_profile", e::updateProfile);
        s.register("GET /mobile/v3/get_user_summary", e::getUserSummary);
        s.register("POST /mobile/v3/deregister", e::deregister);
        s.register("GET /mobile/v3/get_rewards_balance", e::getRewardsBalance);
        s.register("POST /mobile/v3/claim_reward", e::claimReward);
        s.register("POST /mobile/v3/email_support", e::emailSupport);
        s.register("POST /mobile/v3/set_device_settings", e::setDeviceSettings);
        s.register("GET /mobile/v3/get_badges", e::getBadges);
        s.register("POST /mobile/v3/claim_badges", e::claimBadges);
        s.register("GET /mobile/v3/get_trips", e::getTrips);
        s.register("GET /mobile/v3/get_trip_labels", e::getTripLabels);
        s.register("POST /mobile/v3/set_trip_labels", e::setTripLabels);
        s.register("GET /mobile/v3/get_leaderboard", e::getLeaderboard);
        s.register("GET /mobile/v3/get_tips", e::getTips);
        s.register("GET /mobile/v3/get_user_scores", e::getUserScores);
        s.register("POST /mobile/v3/set_tag_user", e::setTagUser);
        s.register("POST /mobile/v3/set_profile_photo", e::setProfilePhoto);
        s.register("POST /mobile/v3/set_facebook_profile", e::setFacebookProfile);
        s.register("POST /mobile/v3/upload_device_logs", e::uploadDeviceLogs);
    }

    /**
     * Creates an account from the profile sent, unless its email or username is taken, and opens
     * a session for it.
     */
    BackendStandIn.Reply register(BackendStandIn.Request r) {
        JsonObject body = body(r);
        String email = string(body, "email");
        if (email == null) {
            return error(400, INVALID_DETAILS, "email is required");
        }
        JsonArray conflicts = new JsonArray();
        if (userBy("email", email) != null) {
            conflicts.add("email");
        }
        if (userBy("username", string(body, "username")) != null) {
            conflicts.add("username");
        }
        if (conflicts.size() > 0) {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", ALREADY_REGISTERED);
            error.addProperty("error_message", "already registered");
            JsonObject info = new JsonObject();
            info.add("conflict_fields", conflicts);
            error.add("error_info", info);
            return new BackendStandIn.Reply(409, error);
        }
        long shortUserId = 1000;
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            shortUserId = Math.max(shortUserId, e.getAsJsonObject().get("short_user_id").getAsLong());
        }
        shortUserId++;
        JsonObject user = body.deepCopy();
        user.addProperty("short_user_id", shortUserId);
        user.addProperty("account_id", "acc-" + shortUserId);
        user.addProperty("user_secret", "u-" + UUID.randomUUID());
        if (!user.has("customer_type")) {
            user.addProperty("customer_type", "TRIAL");
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("score", 0);
        summary.addProperty("max_score", 100);
        user.add("user_summary", summary);
        JsonObject rewards = new JsonObject();
        rewards.addProperty("balance", 0);
        rewards.addProperty("level", "bronze");
        user.add("rewards", rewards);
        user.add("badges", new JsonArray());
        sdk.getAsJsonArray("users").add(user);
        return new BackendStandIn.Reply(200, openSession(user));
    }

    /** Issues a new PIN for the user with this email and "sends" it (the outbox keeps it). */
    BackendStandIn.Reply requestPin(BackendStandIn.Request r) {
        JsonObject body = body(r);
        JsonObject user = userBy("email", string(body, "email"));
        if (user == null) {
            return error(404, ACCOUNT_NOT_FOUND, "no account with this email");
        }
        String key = Long.toString(user.get("short_user_id").getAsLong());
        String pin = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        sdk.getAsJsonObject("pins").addProperty(key, pin);
        sdk.getAsJsonObject("pin_attempts").addProperty(key, 0);
        JsonObject message = new JsonObject();
        message.addProperty("to", user.get("email").getAsString());
        message.addProperty("pin", pin);
        sdk.getAsJsonArray("outbox").add(message);
        return new BackendStandIn.Reply(200, new JsonObject());
    }

    /**
     * Checks the PIN issued to the user (by email or account id); a match opens a session. With an
     * account id, the PIN may also be an auth code the app API issued to that account when it
     * verified the user's PIN: it is used up, and the account's SDK user is made from the app
     * API's user on its first sign-in.
     */
    BackendStandIn.Reply authenticatePin(BackendStandIn.Request r) {
        JsonObject body = body(r);
        JsonObject appUser = appUserByAuthCode(string(body, "account_id"), string(body, "pin"));
        if (appUser != null) {
            JsonObject user = userBy("account_id", string(body, "account_id"));
            if (user == null) {
                user = newUserFor(appUser);
            }
            return new BackendStandIn.Reply(200, openSession(user));
        }
        JsonObject user = body.has("account_id")
                ? userBy("account_id", string(body, "account_id"))
                : userBy("email", string(body, "email"));
        if (user == null) {
            return error(404, ACCOUNT_NOT_FOUND, "no account with these details");
        }
        String key = Long.toString(user.get("short_user_id").getAsLong());
        JsonObject pins = sdk.getAsJsonObject("pins");
        if (!pins.has(key)) {
            return error(400, PIN_EXPIRED, "no PIN was requested or it has expired");
        }
        if (!pins.get(key).getAsString().equals(string(body, "pin"))) {
            JsonObject attempts = sdk.getAsJsonObject("pin_attempts");
            int tries = attempts.get(key).getAsInt() + 1;
            attempts.addProperty(key, tries);
            if (tries >= MAX_PIN_ATTEMPTS) {
                pins.remove(key);
            }
            return error(400, INVALID_PIN, "wrong PIN");
        }
        pins.remove(key);
        return new BackendStandIn.Reply(200, openSession(user));
    }

    /**
     * The app API user an unused auth code was issued to, when it was issued to this account; the
     * code is used up. Null when the code is unknown or was issued to another account.
     */
    private JsonObject appUserByAuthCode(String accountId, String code) {
        if (accountId == null || code == null || !appApi.has("auth_codes")) {
            return null;
        }
        JsonObject codes = appApi.getAsJsonObject("auth_codes");
        if (!codes.has(code) || !accountId.equals(codes.get(code).getAsString())) {
            return null;
        }
        codes.remove(code);
        for (JsonElement e : appApi.getAsJsonArray("users")) {
            if (accountId.equals(string(e.getAsJsonObject(), "userId"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A new SDK user for the app API's user, under its user id as the account id. */
    private JsonObject newUserFor(JsonObject appUser) {
        long shortUserId = 1000;
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            shortUserId = Math.max(shortUserId, e.getAsJsonObject().get("short_user_id").getAsLong());
        }
        shortUserId++;
        JsonObject user = new JsonObject();
        user.addProperty("short_user_id", shortUserId);
        user.addProperty("account_id", string(appUser, "userId"));
        user.addProperty("user_secret", "u-" + UUID.randomUUID());
        user.addProperty("first_name", string(appUser, "firstName"));
        user.addProperty("last_name", string(appUser, "lastName"));
        user.addProperty("mobile", string(appUser, "cellphoneNumber"));
        user.addProperty("customer_type", "LANTETRA");
        user.addProperty("tag_user", appUser.has("tagUser") && appUser.get("tagUser").getAsBoolean());
        JsonObject summary = new JsonObject();
        summary.addProperty("score", 0);
        summary.addProperty("max_score", 100);
        user.add("user_summary", summary);
        JsonObject rewards = new JsonObject();
        rewards.addProperty("balance", 0);
        rewards.addProperty("level", "bronze");
        user.add("rewards", rewards);
        user.add("badges", new JsonArray());
        sdk.getAsJsonArray("users").add(user);
        return user;
    }

    private JsonObject openSession(JsonObject user) {
        String sessionId = UUID.randomUUID().toString();
        sdk.getAsJsonObject("sessions").addProperty(sessionId, user.get("short_user_id").getAsLong());
        JsonObject reply = new JsonObject();
        reply.addProperty("session_id", sessionId);
        reply.add("short_user_id", user.get("short_user_id"));
        reply.add("user_id", user.get("user_secret"));
        reply.add("profile", profile(user));
        return reply;
    }

    BackendStandIn.Reply getProfile(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        return user == null ? sessionError() : new BackendStandIn.Reply(200, profile(user));
    }

    /** Stores the profile fields sent, except those only the server sets; the email must stay unique. */
    BackendStandIn.Reply updateProfile(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject body = body(r);
        String email = string(body, "email");
        JsonObject owner = userBy("email", email);
        if (owner != null && owner != user) {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", ALREADY_REGISTERED);
            error.addProperty("error_message", "email already registered");
            JsonObject info = new JsonObject();
            JsonArray conflicts = new JsonArray();
            conflicts.add("email");
            info.add("conflict_fields", conflicts);
            error.add("error_info", info);
            return new BackendStandIn.Reply(409, error);
        }
        for (String key : body.keySet()) {
            boolean serverOnly = key.equals("short_user_id") || key.equals("account_id") || key.equals("user_secret")
                    || key.equals("customer_type") || key.equals("user_summary") || key.equals("rewards")
                    || key.equals("trips") || key.equals("trip_labels")
                    || key.equals("badges") || key.equals("device_settings") || key.equals("photo") || key.equals("photo_url")
                    || (key.equals("email") && email == null);
            if (!serverOnly) {
                user.add(key, body.get(key));
            }
        }
        return new BackendStandIn.Reply(200, profile(user));
    }

    BackendStandIn.Reply getUserSummary(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject reply = new JsonObject();
        reply.add("user_summary", user.get("user_summary"));
        return new BackendStandIn.Reply(200, reply);
    }

    /** Ends the caller's session. */
    BackendStandIn.Reply deregister(BackendStandIn.Request r) {
        if (sessionUser(r) == null) {
            return sessionError();
        }
        sdk.getAsJsonObject("sessions").remove(r.header("X-Cmt-Session-id"));
        return new BackendStandIn.Reply(200, new JsonObject());
    }

    BackendStandIn.Reply getRewardsBalance(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject reply = new JsonObject();
        reply.add("balance", user.getAsJsonObject("rewards").get("balance"));
        reply.add("level", user.getAsJsonObject("rewards").get("level"));
        return new BackendStandIn.Reply(200, reply);
    }

    BackendStandIn.Reply getBadges(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        return user == null ? sessionError() : new BackendStandIn.Reply(200, badges(user));
    }

    /** Marks the listed badges claimed; each must be the user's, achieved and not yet claimed. */
    BackendStandIn.Reply claimBadges(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonArray ids = body(r).has("badge_ids") ? body(r).getAsJsonArray("badge_ids") : new JsonArray();
        List<JsonObject> toClaim = new ArrayList<>();
        for (JsonElement id : ids) {
            JsonObject badge = null;
            for (JsonElement e : user.getAsJsonArray("badges")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id.getAsString())) {
                    badge = e.getAsJsonObject();
                }
            }
            if (badge == null || !badge.get("achieved").getAsBoolean() || badge.get("claimed").getAsBoolean()) {
                return error(400, INVALID_DETAILS, "badge cannot be claimed: " + id);
            }
            toClaim.add(badge);
        }
        for (JsonObject badge : toClaim) {
            badge.addProperty("claimed", true);
        }
        return new BackendStandIn.Reply(200, badges(user));
    }

    private static JsonObject badges(JsonObject user) {
        JsonObject reply = new JsonObject();
        reply.add("badges", user.getAsJsonArray("badges").deepCopy());
        return reply;
    }

    /** Spends points of the user's balance on a reward; the balance must cover it. */
    BackendStandIn.Reply claimReward(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject body = body(r);
        JsonObject rewards = user.getAsJsonObject("rewards");
        float balance = rewards.get("balance").getAsFloat();
        float value = body.has("value") ? body.get("value").getAsFloat() : 0;
        if (string(body, "reward_name") == null || value <= 0 || value > balance) {
            return error(400, INVALID_DETAILS, "reward cannot be claimed");
        }
        rewards.addProperty("balance", balance - value);
        if (!rewards.has("claims")) {
            rewards.add("claims", new JsonArray());
        }
        rewards.getAsJsonArray("claims").add(body);
        JsonObject reply = new JsonObject();
        reply.add("balance", rewards.get("balance"));
        return new BackendStandIn.Reply(200, reply);
    }

    /** Keeps the settings of the calling device (X-Cmt-Deviceid) with the user. */
    BackendStandIn.Reply setDeviceSettings(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        String deviceId = r.header("X-Cmt-Deviceid");
        if (deviceId == null) {
            return error(400, INVALID_DETAILS, "no device id");
        }
        if (!user.has("device_settings")) {
            user.add("device_settings", new JsonObject());
        }
        user.getAsJsonObject("device_settings").add(deviceId, body(r));
        return new BackendStandIn.Reply(200, new JsonObject());
    }

    /** Keeps the support message with the sender's account. */
    BackendStandIn.Reply emailSupport(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject body = body(r);
        JsonObject email = new JsonObject();
        email.add("short_user_id", user.get("short_user_id"));
        email.add("email", body.get("email"));
        email.add("message", body.get("message"));
        sdk.getAsJsonArray("support_emails").add(email);
        return new BackendStandIn.Reply(200, new JsonObject());
    }

    /** The user's trips, most recent start first. */
    BackendStandIn.Reply getTrips(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        List<JsonObject> trips = new ArrayList<>();
        if (user.has("trips")) {
            for (JsonElement e : user.getAsJsonArray("trips")) {
                trips.add(e.getAsJsonObject());
            }
        }
        trips.sort((a, b) -> Long.compare(startTs(b), startTs(a)));
        JsonArray list = new JsonArray();
        for (JsonObject trip : trips) {
            list.add(trip.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("trips", list);
        return new BackendStandIn.Reply(200, reply);
    }

    private static long startTs(JsonObject trip) {
        return trip.has("start") ? trip.getAsJsonObject("start").get("ts").getAsLong() : 0;
    }

    BackendStandIn.Reply getTripLabels(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonArray list = new JsonArray();
        for (String driveId : tripLabels(user).keySet()) {
            list.add(tripLabels(user).get(driveId).deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("labels", list);
        return new BackendStandIn.Reply(200, reply);
    }

    /**
     * Stores each label on the user's own trip, raising its version; a label for a trip the user
     * does not have, or with an unknown mode, rejects the whole request. Returns the stored labels.
     */
    BackendStandIn.Reply setTripLabels(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject body = body(r);
        JsonArray labels = body.has("labels") ? body.getAsJsonArray("labels") : new JsonArray();
        for (JsonElement e : labels) {
            JsonObject label = e.getAsJsonObject();
            if (!hasTrip(user, string(label, "id"))) {
                return error(404, INVALID_DETAILS, "no such trip: " + string(label, "id"));
            }
            String mode = string(label, "user_transportation_mode");
            if (mode != null && !TRANSPORT_MODES.contains(mode)) {
                return error(400, INVALID_DETAILS, "unknown transportation mode: " + mode);
            }
        }
        JsonObject stored = tripLabels(user);
        JsonArray reply = new JsonArray();
        for (JsonElement e : labels) {
            JsonObject label = e.getAsJsonObject().deepCopy();
            String driveId = string(label, "id");
            int version = stored.has(driveId) && stored.getAsJsonObject(driveId).has("version")
                    ? stored.getAsJsonObject(driveId).get("version").getAsInt() : 0;
            label.addProperty("version", version + 1);
            stored.add(driveId, label);
            reply.add(label.deepCopy());
        }
        JsonObject result = new JsonObject();
        result.add("labels", reply);
        return new BackendStandIn.Reply(200, result);
    }

    private static final List<String> TRANSPORT_MODES = java.util.Arrays.asList("DRIVER", "PASSENGER", "BUS",
            "TRAIN", "BOAT", "PLANE", "BIKE", "FOOT", "MOTORCYCLE", "OTHER");

    private static boolean hasTrip(JsonObject user, String driveId) {
        if (driveId == null || !user.has("trips")) {
            return false;
        }
        for (JsonElement e : user.getAsJsonArray("trips")) {
            if (driveId.equals(e.getAsJsonObject().get("drive_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject tripLabels(JsonObject user) {
        if (!user.has("trip_labels")) {
            user.add("trip_labels", new JsonObject());
        }
        return user.getAsJsonObject("trip_labels");
    }

    /**
     * One overall category ranking every user by the score in their summary, highest first (equal
     * scores share a rank), with the caller's own rank.
     */
    BackendStandIn.Reply getLeaderboard(BackendStandIn.Request r) {
        JsonObject me = sessionUser(r);
        if (me == null) {
            return sessionError();
        }
        List<JsonObject> users = new ArrayList<>();
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            users.add(e.getAsJsonObject());
        }
        users.sort((a, b) -> Double.compare(score(b), score(a)));
        JsonArray top = new JsonArray();
        JsonObject myRank = null;
        int rank = 0;
        for (int i = 0; i < users.size(); i++) {
            JsonObject user = users.get(i);
            if (i == 0 || score(user) != score(users.get(i - 1))) {
                rank = i + 1;
            }
            JsonObject row = new JsonObject();
            row.addProperty("rank", Integer.toString(rank));
            row.addProperty("name", string(user, "first_name") + " " + string(user, "last_name"));
            row.addProperty("score", String.format(Locale.US, "%.1f", score(user)));
            row.addProperty("is_you", user == me);
            if (areFriends(me, user)) {
                row.add("friend_id", user.get("short_user_id"));
            }
            JsonArray achieved = new JsonArray();
            for (JsonElement badge : user.has("badges") ? user.getAsJsonArray("badges") : new JsonArray()) {
                if (badge.getAsJsonObject().get("achieved").getAsBoolean()) {
                    achieved.add(badge.deepCopy());
                }
            }
            row.add("badges", achieved);
            top.add(row);
            if (user == me) {
                myRank = row.deepCopy();
                myRank.remove("is_you");
            }
        }
        JsonObject category = new JsonObject();
        category.addProperty("title", "Overall");
        category.addProperty("nav_label", "Overall");
        category.addProperty("description", "All drivers by score");
        category.addProperty("display_state_column", false);
        category.addProperty("display_invite_friends", true);
        category.add("top_users", top);
        category.add("user_rank", myRank);
        category.addProperty("count", users.size());
        category.addProperty("display_count", true);
        JsonArray categories = new JsonArray();
        categories.add(category);
        JsonObject reply = new JsonObject();
        reply.add("categories", categories);
        return new BackendStandIn.Reply(200, reply);
    }

    /** Whether the two users are friends (the "friends" key's friendships). */
    private boolean areFriends(JsonObject a, JsonObject b) {
        if (friends == null || !friends.has("friendships")) {
            return false;
        }
        long x = a.get("short_user_id").getAsLong();
        long y = b.get("short_user_id").getAsLong();
        for (JsonElement e : friends.getAsJsonArray("friendships")) {
            long p = e.getAsJsonArray().get(0).getAsLong();
            long q = e.getAsJsonArray().get(1).getAsLong();
            if ((p == x && q == y) || (p == y && q == x)) {
                return true;
            }
        }
        return false;
    }

    private static double score(JsonObject user) {
        return user.has("user_summary") ? user.getAsJsonObject("user_summary").get("score").getAsDouble() : 0;
    }

    /** Tip type codes and the trip star rating each is about ("0", general, has none). */
    private static final String[][] TIP_RATINGS = {{"1", "star_rating_accel"}, {"2", "star_rating_brake"},
            {"3", "star_rating_turn"}, {"4", "star_rating_speeding"}, {"5", "star_rating_phone_motion"}};

    /**
     * The tips, those about the user's weakest behaviours first: each type is ranked by the user's
     * average star rating for it over their trips (ratings below 0 mean "not rated" and are left
     * out), types the user was not rated on and general tips last.
     */
    BackendStandIn.Reply getTips(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        java.util.Map<String, Double> average = new java.util.HashMap<>();
        for (String[] tipRating : TIP_RATINGS) {
            double sum = 0;
            int count = 0;
            if (user.has("trips")) {
                for (JsonElement e : user.getAsJsonArray("trips")) {
                    JsonObject trip = e.getAsJsonObject();
                    if (trip.has(tipRating[1]) && trip.get(tipRating[1]).getAsDouble() >= 0) {
                        sum += trip.get(tipRating[1]).getAsDouble();
                        count++;
                    }
                }
            }
            if (count > 0) {
                average.put(tipRating[0], sum / count);
            }
        }
        List<JsonObject> tips = new ArrayList<>();
        for (JsonElement e : sdk.getAsJsonArray("tips")) {
            tips.add(e.getAsJsonObject());
        }
        tips.sort((a, b) -> Double.compare(
                average.getOrDefault(string(a, "type"), Double.MAX_VALUE),
                average.getOrDefault(string(b, "type"), Double.MAX_VALUE)));
        JsonArray list = new JsonArray();
        for (JsonObject tip : tips) {
            list.add(tip.deepCopy());
        }
        JsonObject reply = new JsonObject();
        reply.add("tips", list);
        return new BackendStandIn.Reply(200, reply);
    }

    /**
     * The scores of the user asked for (only the caller's own): overall from the summary, scored
     * distance and trips, and the day of the latest scored trip with the mean score of that day's
     * scored trips ("roads", 0 without any; a score below 0 means the trip was not scored).
     */
    BackendStandIn.Reply getUserScores(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        String asked = null;
        if (r.query != null) {
            for (String pair : r.query.split("&")) {
                if (pair.startsWith("user_id=")) {
                    asked = pair.substring("user_id=".length());
                }
            }
        }
        if (!user.get("short_user_id").getAsString().equals(asked)) {
            return error(403, INVALID_DETAILS, "not your user: " + asked);
        }
        JsonObject summary = user.getAsJsonObject("user_summary");
        JsonObject metrics = summary.has("trip_metrics") ? summary.getAsJsonObject("trip_metrics") : new JsonObject();
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String latestDay = null;
        long latest = 0;
        if (user.has("trips")) {
            for (JsonElement e : user.getAsJsonArray("trips")) {
                if (scored(e.getAsJsonObject())) {
                    latest = Math.max(latest, startTs(e.getAsJsonObject()));
                }
            }
            latestDay = latest > 0 ? day.format(new java.util.Date(latest)) : null;
        }
        double daySum = 0;
        int dayTrips = 0;
        if (latestDay != null) {
            for (JsonElement e : user.getAsJsonArray("trips")) {
                JsonObject trip = e.getAsJsonObject();
                if (latestDay.equals(day.format(new java.util.Date(startTs(trip)))) && scored(trip)) {
                    daySum += trip.get("score").getAsDouble();
                    dayTrips++;
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("user_id", user.get("short_user_id"));
        reply.add("overall", summary.get("score"));
        reply.addProperty("km", metrics.has("user_score_km") ? metrics.get("user_score_km").getAsDouble() : 0);
        reply.addProperty("trips", metrics.has("user_score_trips") ? metrics.get("user_score_trips").getAsInt() : 0);
        reply.addProperty("roads", dayTrips == 0 ? 0 : daySum / dayTrips);
        reply.addProperty("date", latestDay);
        return new BackendStandIn.Reply(200, reply);
    }

    /** Stores whether the user drives with a tag; answers with the stored flag. */
    BackendStandIn.Reply setTagUser(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject body = body(r);
        if (!body.has("tag_user")) {
            return error(400, INVALID_DETAILS, "tag_user is required");
        }
        user.addProperty("tag_user", body.get("tag_user").getAsBoolean());
        JsonObject reply = new JsonObject();
        reply.add("tag_user", user.get("tag_user"));
        return new BackendStandIn.Reply(200, reply);
    }

    /**
     * Links the user's Facebook account when a token is sent, and sets auto-friending when the
     * flag is sent; auto-friending needs a linked account. Answers with both flags as stored.
     */
    BackendStandIn.Reply setFacebookProfile(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject body = body(r);
        String token = string(body, "facebook_token");
        boolean hasFlag = body.has("sharing_with_fb_auto_friends") && !body.get("sharing_with_fb_auto_friends").isJsonNull();
        if (token == null && !hasFlag) {
            return error(400, INVALID_DETAILS, "facebook_token or sharing_with_fb_auto_friends is required");
        }
        if (token != null) {
            if (token.trim().isEmpty()) {
                return error(400, INVALID_DETAILS, "facebook_token is empty");
            }
            user.addProperty("facebook_token", token);
            user.addProperty("has_facebook", true);
        }
        boolean linked = user.has("has_facebook") && user.get("has_facebook").getAsBoolean();
        if (hasFlag) {
            boolean autoFriends = body.get("sharing_with_fb_auto_friends").getAsBoolean();
            if (autoFriends && !linked) {
                return error(400, INVALID_DETAILS, "no Facebook account is linked");
            }
            user.addProperty("sharing_with_fb_auto_friends", autoFriends);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("has_facebook", linked);
        reply.addProperty("sharing_with_fb_auto_friends", user.has("sharing_with_fb_auto_friends")
                && user.get("sharing_with_fb_auto_friends").getAsBoolean());
        return new BackendStandIn.Reply(200, reply);
    }

    /**
     * Keeps the photo sent (base64 text) as the user's profile photo and answers with its URL; an
     * empty photo deletes it (no URL).
     */
    BackendStandIn.Reply setProfilePhoto(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        String photo = string(body(r), "photo");
        JsonObject reply = new JsonObject();
        if (photo == null || photo.isEmpty()) {
            user.remove("photo");
            user.remove("photo_url");
        } else {
            user.addProperty("photo", photo);
            user.addProperty("photo_url", "http://127.0.0.1:8089/photos/" + user.get("short_user_id").getAsString()
                    + "-" + Integer.toHexString(photo.hashCode()) + ".jpg");
            reply.add("photo_url", user.get("photo_url"));
        }
        return new BackendStandIn.Reply(200, reply);
    }

    private static boolean scored(JsonObject trip) {
        return trip.has("score") && trip.get("score").getAsDouble() >= 0;
    }

    /** Keeps one device log file (the body) under the sending device and the file name given. */
    BackendStandIn.Reply uploadDeviceLogs(BackendStandIn.Request r) {
        String deviceId = r.header("X-Cmt-Deviceid");
        String filename = null;
        if (r.query != null) {
            for (String pair : r.query.split("&")) {
                if (pair.startsWith("filename=")) {
                    filename = pair.substring("filename=".length());
                }
            }
        }
        if (deviceId == null || filename == null || filename.isEmpty()) {
            return error(400, INVALID_DETAILS, "device id and filename are required");
        }
        JsonObject log = new JsonObject();
        log.addProperty("device_id", deviceId);
        log.addProperty("filename", filename);
        log.addProperty("text", r.body);
        sdk.getAsJsonArray("device_logs").add(log);
        return new BackendStandIn.Reply(200, new JsonObject());
    }

    private JsonObject sessionUser(BackendStandIn.Request r) {
        String sessionId = r.header("X-Cmt-Session-id");
        JsonObject sessions = sdk.getAsJsonObject("sessions");
        if (sessionId == null || !sessions.has(sessionId)) {
            return null;
        }
        return userBy("short_user_id", sessions.get(sessionId).getAsString());
    }

    private JsonObject userBy(String field, String value) {
        if (value == null) {
            return null;
        }
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.has(field) && value.equalsIgnoreCase(user.get(field).getAsString())) {
                return user;
            }
        }
        return null;
    }

    /** The user's record without what only the server keeps. */
    private static JsonObject profile(JsonObject user) {
        JsonObject profile = user.deepCopy();
        for (String serverOnly : new String[]{"user_secret", "user_summary", "rewards", "badges", "device_settings",
                "trips", "trip_labels", "photo"}) {
            profile.remove(serverOnly);
        }
        return profile;
    }

    private static JsonObject body(BackendStandIn.Request r) {
        if (r.body == null || r.body.trim().isEmpty()) {
            return new JsonObject();
        }
        return JsonParser.parseString(r.body).getAsJsonObject();
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static BackendStandIn.Reply sessionError() {
        return error(401, SESSION_EXPIRED, "no valid session");
    }

    private static BackendStandIn.Reply error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_message", message);
        return new BackendStandIn.Reply(status, error);
    }
}
