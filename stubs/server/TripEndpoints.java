// Stand-in for the SDK server's trip map endpoint (/mobile/v3/get_trip_map/): the route and driving
// events of one of the signed-in user's trips, from the trip's "map" in the "sdk" state (an uploaded
// or fake trip gets its map from its fixes when UploadEndpoints scores it); a seeded trip without
// one gives the straight line from its start to its end and no events.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class TripEndpoints {
    private final JsonObject sdk;

    private TripEndpoints(JsonObject sdk) {
        this.sdk = sdk;
    }

    static void register(BackendStandIn s) {
        TripEndpoints e = new TripEndpoints(s.state.getAsJsonObject("sdk"));
        // the SDK sends a query after "/?", so the path keeps its trailing slash
        s.register("GET /mobile/v3/get_trip_map/", e::getTripMap);
    }

    /** Only the user's own trips have a map; any other drive id is not found. */
    BackendStandIn.Reply getTripMap(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return new BackendStandIn.Reply(401, BackendStandIn.error("no session"));
        }
        String driveId = AppApiEndpoints.queryParameter(r, "drive_id", null);
        JsonObject trip = null;
        if (driveId != null && user.has("trips")) {
            for (JsonElement e : user.getAsJsonArray("trips")) {
                if (driveId.equals(e.getAsJsonObject().get("drive_id").getAsString())) {
                    trip = e.getAsJsonObject();
                }
            }
        }
        if (trip == null) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such trip: " + driveId));
        }
        JsonObject map = trip.has("map") ? trip.getAsJsonObject("map") : new JsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("drive_id", driveId);
        if (map.has("points")) {
            reply.add("points", map.get("points").deepCopy());
        } else {
            JsonArray points = new JsonArray();
            for (String end : new String[]{"start", "end"}) {
                if (trip.has(end)) {
                    JsonObject point = new JsonObject();
                    point.add("lat", trip.getAsJsonObject(end).get("lat"));
                    point.add("lng", trip.getAsJsonObject(end).get("lon"));
                    points.add(point);
                }
            }
            reply.add("points", points);
        }
        reply.add("events", map.has("events") ? map.get("events").deepCopy() : new JsonArray());
        return new BackendStandIn.Reply(200, reply);
    }

    private JsonObject sessionUser(BackendStandIn.Request r) {
        String sessionId = r.header("X-Cmt-Session-id");
        if (sessionId == null || !sdk.has("sessions") || !sdk.getAsJsonObject("sessions").has(sessionId)) {
            return null;
        }
        String shortUserId = sdk.getAsJsonObject("sessions").get(sessionId).getAsString();
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.has("short_user_id") && shortUserId.equals(user.get("short_user_id").getAsString())) {
                return user;
            }
        }
        return null;
    }
}
