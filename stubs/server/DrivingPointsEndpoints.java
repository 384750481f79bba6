// Stand-in for the points service of the za dashboard and rewards screens
// (GET /api/v1/didriverpoints/<short user id>, through the SDK's pass-through requester): a signed-in
// user's points, with the booster and driving-behaviour points kept under the seed key
// "driving_points" (by short user id) and the distance and trip figures taken from the user's
// summary and trips under the "sdk" key.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DrivingPointsEndpoints {
    static final String PATH = "/api/v1/didriverpoints/";

    private final JsonObject sdk;
    private final JsonObject points;

    private DrivingPointsEndpoints(JsonObject sdk, JsonObject points) {
        this.sdk = sdk;
        this.points = points;
    }

    /** Every known user, seeded or made by the SDK sign-in: the id is the last part of the path. */
    public static void register(BackendStandIn s) {
        for (String key : new String[]{"sdk", "driving_points"}) {
            if (!s.state.has(key)) {
                s.state.add(key, new JsonObject());
            }
        }
        JsonObject sdk = s.state.getAsJsonObject("sdk");
        DrivingPointsEndpoints e = new DrivingPointsEndpoints(sdk, s.state.getAsJsonObject("driving_points"));
        s.register("GET " + PATH + "*", r -> e.drivingPoints(r.path.substring(PATH.length()), r));
    }

    /**
     * Only the signed-in user may read their own points. score is the booster points and
     * max_score the driving-behaviour points (0 until some are stored); user_score_km and
     * user_score_trips come from the user's summary, distance_km adds up the user's completed,
     * visible trips.
     */
    BackendStandIn.Reply drivingPoints(String id, BackendStandIn.Request r) {
        String session = r.header("X-Cmt-Session-id");
        JsonObject sessions = sdk.has("sessions") ? sdk.getAsJsonObject("sessions") : new JsonObject();
        if (session == null || !sessions.has(session)) {
            return new BackendStandIn.Reply(401, BackendStandIn.error("not signed in"));
        }
        if (!id.equals(sessions.get(session).getAsString())) {
            return new BackendStandIn.Reply(403, BackendStandIn.error("points of another user"));
        }
        JsonObject user = user(id);
        JsonObject stored = points.has(id) ? points.getAsJsonObject(id) : new JsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("score", number(stored, "booster_points"));
        reply.addProperty("max_score", number(stored, "driving_points"));
        JsonObject metrics = user != null && user.has("user_summary")
                && user.getAsJsonObject("user_summary").has("trip_metrics")
                ? user.getAsJsonObject("user_summary").getAsJsonObject("trip_metrics") : new JsonObject();
        reply.addProperty("user_score_km", number(metrics, "user_score_km"));
        reply.addProperty("user_score_trips", (int) number(metrics, "user_score_trips"));
        double distance = 0;
        if (user != null && user.has("trips")) {
            for (JsonElement t : user.getAsJsonArray("trips")) {
                JsonObject trip = t.getAsJsonObject();
                boolean hidden = trip.has("hide") && trip.get("hide").getAsBoolean();
                boolean complete = trip.has("trip_state") && "COMPLETE".equals(trip.get("trip_state").getAsString());
                if (!hidden && complete) {
                    distance += number(trip, "distance_mapmatched_km");
                }
            }
        }
        reply.addProperty("distance_km", distance);
        return new BackendStandIn.Reply(200, reply);
    }

    private JsonObject user(String id) {
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (id.equals(user.get("short_user_id").getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static double number(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }
}
