// Stand-in for the streaks pass-through of the dashboard screens (GET /mobile/v3/get_streaks):
// the signed-in user's runs of scored trips without an event of one kind, worked out from the
// trips under the "sdk" key (a star rating of 5 for that kind means the trip had no such event).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DashboardEndpoints {
    /** Streak handles and the trip star rating each follows. */
    static final String[][] HANDLES = {{"ACCELERATION", "star_rating_accel"}, {"BRAKING", "star_rating_brake"},
            {"SPEEDING", "star_rating_speeding"}, {"CORNERING", "star_rating_turn"},
            {"DISTRACTION", "star_rating_phone_motion"}};

    private final JsonObject state;

    private DashboardEndpoints(JsonObject state) {
        this.state = state;
    }

    public static void register(BackendStandIn s) {
        DashboardEndpoints e = new DashboardEndpoints(s.state);
        s.register("GET /mobile/v3/get_streaks", e::getStreaks);
    }

    /**
     * One streak per kind the user has at least one clean trip for, over the completed, scored
     * trips oldest first: the longest run of clean trips and the run that is still going. A trip
     * not rated for the kind (below 0) neither counts nor breaks the run.
     */
    BackendStandIn.Reply getStreaks(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return new BackendStandIn.Reply(401, BackendStandIn.error("no session"));
        }
        List<JsonObject> trips = new ArrayList<>();
        if (user.has("trips")) {
            for (JsonElement e : user.getAsJsonArray("trips")) {
                JsonObject trip = e.getAsJsonObject();
                boolean hidden = trip.has("hide") && trip.get("hide").getAsBoolean();
                if (!hidden && "COMPLETE".equals(trip.get("trip_state").getAsString())
                        && trip.has("score") && trip.get("score").getAsDouble() >= 0) {
                    trips.add(trip);
                }
            }
        }
        trips.sort(Comparator.comparingLong(t -> t.getAsJsonObject("start").get("ts").getAsLong()));
        JsonArray streaks = new JsonArray();
        for (String[] handle : HANDLES) {
            List<JsonObject> run = new ArrayList<>();
            List<JsonObject> best = new ArrayList<>();
            for (JsonObject trip : trips) {
                double rating = trip.has(handle[1]) ? trip.get(handle[1]).getAsDouble() : -1;
                if (rating < 0) {
                    continue;
                }
                if (rating >= 5.0) {
                    run.add(trip);
                    if (run.size() > best.size()) {
                        best = new ArrayList<>(run);
                    }
                } else {
                    run = new ArrayList<>();
                }
            }
            if (best.isEmpty()) {
                continue;
            }
            JsonObject streak = new JsonObject();
            streak.addProperty("handle", handle[0]);
            JsonObject bestJson = run(best);
            bestJson.addProperty("end_ts", time(best.get(best.size() - 1).getAsJsonObject("end").get("ts").getAsLong()));
            streak.add("best", bestJson);
            streak.add("current", run(run));
            streaks.add(streak);
        }
        JsonObject reply = new JsonObject();
        reply.add("streaks", streaks);
        return new BackendStandIn.Reply(200, reply);
    }

    /** Trip count, distance (km), duration (minutes) and start of a run of trips. */
    private static JsonObject run(List<JsonObject> trips) {
        JsonObject run = new JsonObject();
        double km = 0;
        long millis = 0;
        for (JsonObject trip : trips) {
            km += trip.has("distance_mapmatched_km") ? trip.get("distance_mapmatched_km").getAsDouble() : 0;
            millis += trip.getAsJsonObject("end").get("ts").getAsLong() - trip.getAsJsonObject("start").get("ts").getAsLong();
        }
        run.addProperty("trip_count", trips.size());
        run.addProperty("distance", km);
        run.addProperty("duration", millis / 60000.0);
        if (!trips.isEmpty()) {
            run.addProperty("start_ts", time(trips.get(0).getAsJsonObject("start").get("ts").getAsLong()));
        }
        return run;
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The user of the request's X-Cmt-Session-id, as the SDK endpoints keep sessions. */
    private JsonObject sessionUser(BackendStandIn.Request r) {
        String sessionId = r.header("X-Cmt-Session-id");
        JsonObject sdk = state.getAsJsonObject("sdk");
        if (sessionId == null || sdk == null || !sdk.has("sessions") || !sdk.getAsJsonObject("sessions").has(sessionId)) {
            return null;
        }
        String shortUserId = sdk.getAsJsonObject("sessions").get(sessionId).getAsString();
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (shortUserId.equals(user.get("short_user_id").getAsString())) {
                return user;
            }
        }
        return null;
    }
}
