// Stand-in for the backend's pass-through endpoints (the paths PassThroughManager and the za DwApp
// register): score history and personal insights computed from the signed-in user's trips, the v2
// rewards balance, catalogue and claim on the user's rewards balance, and the support enquiry codes.
// The user is found by the X-Cmt-Session-id header, as the SDK endpoints do; the catalogue and the
// codes come from the seed's "passthrough" key.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PassThroughEndpoints {
    /** Score history categories and the trip field each one is read from. */
    private static final String[][] CATEGORIES = {
            {"overall", "score"},
            {"accel", "star_rating_accel"},
            {"brake", "star_rating_brake"},
            {"turn", "star_rating_turn"},
            {"speeding", "star_rating_speeding"},
            {"distraction", "star_rating_phone_motion"},
    };

    private final JsonObject state;
    private final JsonObject passthrough;

    private PassThroughEndpoints(JsonObject state) {
        this.state = state;
        if (!state.has("passthrough")) {
            state.add("passthrough", new JsonObject());
        }
        this.passthrough = state.getAsJsonObject("passthrough");
    }

    static void register(BackendStandIn s) {
        PassThroughEndpoints e = new PassThroughEndpoints(s.state);
        s.register("GET /mobile/v3/get_score_history", e::getScoreHistory);
        s.register("GET /mobile/v3/get_personal_insights_data", e::getPersonalInsights);
        s.register("GET /mobile/v3/get_rewards_balance_v2", e::getRewardsBalance);
        s.register("GET /mobile/v3/get_rewards_spec_v2", e::getRewardsSpec);
        s.register("POST /mobile/v3/claim_reward_v2", e::claimReward);
        s.register("GET /mobile/v3/get_support_enquiry_codes", e::getSupportEnquiryCodes);
    }

    /** One history per category: the score of each scored trip on the day it started, oldest first. */
    BackendStandIn.Reply getScoreHistory(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        List<JsonObject> trips = scoredTrips(user);
        JsonArray scores = new JsonArray();
        for (String[] category : CATEGORIES) {
            JsonArray data = new JsonArray();
            for (JsonObject trip : trips) {
                float value = trip.has(category[1]) ? trip.get(category[1]).getAsFloat() : -1f;
                // A negative rating means the trip has none for this category.
                if (value >= 0) {
                    JsonObject point = new JsonObject();
                    point.add("date", trip.getAsJsonObject("start").get("ts"));
                    point.addProperty("score", value);
                    data.add(point);
                }
            }
            JsonObject history = new JsonObject();
            history.addProperty("handle", category[0]);
            history.add("data", data);
            scores.add(history);
        }
        JsonObject reply = new JsonObject();
        reply.add("scores", scores);
        return new BackendStandIn.Reply(200, reply);
    }

    /** The scored drives with their distance and score; the trips carry no single events. */
    BackendStandIn.Reply getPersonalInsights(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonArray drives = new JsonArray();
        JsonArray events = new JsonArray();
        for (JsonObject trip : scoredTrips(user)) {
            JsonObject drive = new JsonObject();
            drive.add("drive_id", trip.get("drive_id"));
            drive.add("ts", trip.getAsJsonObject("start").get("ts"));
            drive.add("distance_km", trip.get("distance_mapmatched_km"));
            drive.add("score", trip.get("score"));
            drives.add(drive);
            if (trip.has("events")) {
                for (JsonElement event : trip.getAsJsonArray("events")) {
                    events.add(event);
                }
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("events", events);
        reply.add("drives", drives);
        return new BackendStandIn.Reply(200, reply);
    }

    BackendStandIn.Reply getRewardsBalance(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject reply = new JsonObject();
        reply.add("balance", rewards(user).get("balance"));
        return new BackendStandIn.Reply(200, reply);
    }

    BackendStandIn.Reply getRewardsSpec(BackendStandIn.Request r) {
        if (sessionUser(r) == null) {
            return sessionError();
        }
        JsonObject catalog = passthrough.has("rewards_catalog") ? passthrough.getAsJsonObject("rewards_catalog") : new JsonObject();
        return new BackendStandIn.Reply(200, catalog);
    }

    /**
     * Takes the value from the user's balance when the reward is in the catalogue and the balance
     * covers it; the claim is kept with the user's rewards.
     */
    BackendStandIn.Reply claimReward(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return sessionError();
        }
        JsonObject body = r.body.isEmpty() ? new JsonObject() : JsonParser.parseString(r.body).getAsJsonObject();
        String rewardName = body.has("reward_name") ? body.get("reward_name").getAsString() : null;
        float value = body.has("value") ? body.get("value").getAsFloat() : 0f;
        JsonObject rewards = rewards(user);
        float balance = rewards.get("balance").getAsFloat();
        if (rewardName == null || !inCatalog(rewardName) || value <= 0 || value > balance) {
            return error(400, "reward cannot be claimed");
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

    BackendStandIn.Reply getSupportEnquiryCodes(BackendStandIn.Request r) {
        JsonObject reply = new JsonObject();
        reply.add("codes", passthrough.has("support_enquiry_codes") ? passthrough.get("support_enquiry_codes") : new JsonArray());
        return new BackendStandIn.Reply(200, reply);
    }

    /** A claim names a catalogue item by its utid (or a brand by its key). */
    private boolean inCatalog(String rewardName) {
        if (!passthrough.has("rewards_catalog")) {
            return false;
        }
        JsonObject catalog = passthrough.getAsJsonObject("rewards_catalog");
        if (!catalog.has("brands")) {
            return false;
        }
        for (JsonElement brand : catalog.getAsJsonArray("brands")) {
            JsonObject b = brand.getAsJsonObject();
            if (b.has("brandKey") && rewardName.equals(b.get("brandKey").getAsString())) {
                return true;
            }
            if (b.has("items")) {
                for (JsonElement item : b.getAsJsonArray("items")) {
                    JsonObject i = item.getAsJsonObject();
                    if (i.has("utid") && rewardName.equals(i.get("utid").getAsString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static List<JsonObject> scoredTrips(JsonObject user) {
        List<JsonObject> trips = new ArrayList<>();
        if (user.has("trips")) {
            for (JsonElement e : user.getAsJsonArray("trips")) {
                JsonObject trip = e.getAsJsonObject();
                if ("COMPLETE".equals(trip.get("trip_state").getAsString()) && trip.has("start")) {
                    trips.add(trip);
                }
            }
        }
        trips.sort(Comparator.comparingLong(t -> t.getAsJsonObject("start").get("ts").getAsLong()));
        return trips;
    }

    private static JsonObject rewards(JsonObject user) {
        if (!user.has("rewards")) {
            JsonObject rewards = new JsonObject();
            rewards.addProperty("balance", 0f);
            user.add("rewards", rewards);
        }
        return user.getAsJsonObject("rewards");
    }

    private JsonObject sessionUser(BackendStandIn.Request r) {
        String sessionId = r.header("X-Cmt-Session-id");
        JsonObject sdk = state.getAsJsonObject("sdk");
        if (sessionId == null || sdk == null || !sdk.has("sessions") || !sdk.getAsJsonObject("sessions").has(sessionId)) {
            return null;
        }
        String shortUserId = sdk.getAsJsonObject("sessions").get(sessionId).getAsString();
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.has("short_user_id") && shortUserId.equalsIgnoreCase(user.get("short_user_id").getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static BackendStandIn.Reply sessionError() {
        return error(401, "no session");
    }

    private static BackendStandIn.Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        return new BackendStandIn.Reply(status, body);
    }
}
