// Stand-in for the SDK's upload side of the server: the tick-file upload proxy (/upload), which
// turns each uploaded trip into a scored trip on the user's trip list, the S3 trip notification
// and the event messages (panic alerts) the SDK's EventUploader posts. State is under the
// "uploads" key of the seed.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class UploadEndpoints {
    /** Above this speed (m/s, about 120 km/h) a fix counts as speeding. */
    static final double SPEEDING_MPS = 33.3;
    /** A speed change faster than this (m/s per s) between fixes is a harsh brake or acceleration. */
    static final double HARSH_MPS2 = 3.0;

    private final JsonObject uploads;
    private final JsonObject sdk;

    private UploadEndpoints(JsonObject uploads, JsonObject sdk) {
        this.uploads = uploads;
        this.sdk = sdk;
        for (String key : new String[]{"files", "open_drives", "notified", "events"}) {
            if (!uploads.has(key)) {
                uploads.add(key, key.equals("files") || key.equals("events") ? new JsonArray() : new JsonObject());
            }
        }
        if (!uploads.has("events_available")) {
            uploads.addProperty("events_available", true);
        }
    }

    public static void register(BackendStandIn s) {
        if (!s.state.has("uploads")) {
            s.state.add("uploads", new JsonObject());
        }
        if (!s.state.has("sdk")) {
            s.state.add("sdk", new JsonObject());
        }
        UploadEndpoints e = new UploadEndpoints(s.state.getAsJsonObject("uploads"), s.state.getAsJsonObject("sdk"));
        s.register("POST /upload", e::upload);
        s.register("POST /mobile/v3/notify_trip_uploaded", e::notifyTripUploaded);
        s.register("POST /mobile/v3/panic_button_alert", e::panicButtonAlert);
    }

    /**
     * One tick file of the signed-in user's phone. Its lines are the engine's pushes; locations
     * belong to the drive opened by the last start tuple, and a stop tuple turns that drive into a
     * scored trip. A file name seen before answers 409 (already stored).
     */
    BackendStandIn.Reply upload(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return new BackendStandIn.Reply(401, BackendStandIn.error("no session"));
        }
        String filename = query(r.query, "filename");
        if (filename == null || filename.isEmpty()) {
            return new BackendStandIn.Reply(400, BackendStandIn.error("filename is required"));
        }
        String userKey = user.get("short_user_id").getAsString();
        for (JsonElement e : uploads.getAsJsonArray("files")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("user").getAsString().equals(userKey) && f.get("filename").getAsString().equals(filename)) {
                return new BackendStandIn.Reply(409, BackendStandIn.error("already uploaded"));
            }
        }
        JsonObject openDrives = uploads.getAsJsonObject("open_drives");
        int lines = 0;
        JsonArray tripsMade = new JsonArray();
        for (String line : r.body.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            JsonObject entry;
            try {
                entry = JsonParser.parseString(line).getAsJsonObject();
            } catch (RuntimeException ex) {
                return new BackendStandIn.Reply(400, BackendStandIn.error("bad line " + (lines + 1)));
            }
            lines++;
            String key = entry.get("key").getAsString();
            if (key.equals("start_stop")) {
                JsonObject tuple = entry.getAsJsonObject("value");
                String driveId = tuple.has("drive_id") ? tuple.get("drive_id").getAsString() : null;
                if (driveId == null) {
                    continue;
                }
                if ("HIGH".equals(tuple.get("level").getAsString())) {
                    JsonObject drive = new JsonObject();
                    drive.addProperty("drive_id", driveId);
                    drive.addProperty("start_ts", tuple.get("ts").getAsLong());
                    drive.add("locs", new JsonArray());
                    openDrives.add(userKey, drive);
                } else {
                    JsonObject drive = openDrives.has(userKey) ? openDrives.getAsJsonObject(userKey) : null;
                    if (drive != null && drive.get("drive_id").getAsString().equals(driveId)) {
                        openDrives.remove(userKey);
                        JsonObject trip = scoreTrip(drive, tuple);
                        if (trip != null) {
                            addTrip(user, trip);
                            tripsMade.add(driveId);
                        }
                    }
                }
            } else if (key.equals("loc") && openDrives.has(userKey)) {
                openDrives.getAsJsonObject(userKey).getAsJsonArray("locs").add(entry.getAsJsonObject("value"));
            }
        }
        JsonObject file = new JsonObject();
        file.addProperty("user", userKey);
        file.addProperty("filename", filename);
        file.addProperty("lines", lines);
        file.add("trips", tripsMade);
        uploads.getAsJsonArray("files").add(file);
        JsonObject reply = new JsonObject();
        reply.addProperty("lines", lines);
        reply.add("trips", tripsMade);
        return new BackendStandIn.Reply(200, reply);
    }

    /**
     * After an S3 upload the phone names the trip whose files are all there; only a trip of the
     * user's own list can be confirmed.
     */
    BackendStandIn.Reply notifyTripUploaded(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return new BackendStandIn.Reply(401, BackendStandIn.error("no session"));
        }
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        String driveId = body.has("drive_id") ? body.get("drive_id").getAsString() : null;
        if (driveId == null || !hasTrip(user, driveId)) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such trip"));
        }
        uploads.getAsJsonObject("notified").addProperty(driveId, true);
        return new BackendStandIn.Reply(200, new JsonObject());
    }

    /**
     * One message of a panic alert. A message of no known user, or without an alert id, is
     * rejected (400/401); while the alert service is down ("events_available" false) the answer
     * is 503 and the phone keeps the message.
     */
    BackendStandIn.Reply panicButtonAlert(BackendStandIn.Request r) {
        if (!uploads.get("events_available").getAsBoolean()) {
            return new BackendStandIn.Reply(503, BackendStandIn.error("alert service unavailable"));
        }
        JsonObject user = sessionUser(r);
        if (user == null) {
            return new BackendStandIn.Reply(401, BackendStandIn.error("no session"));
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            return new BackendStandIn.Reply(400, BackendStandIn.error("not JSON"));
        }
        if (!body.has("phone_alert_id") || body.get("phone_alert_id").isJsonNull()) {
            return new BackendStandIn.Reply(400, BackendStandIn.error("phone_alert_id is required"));
        }
        body.addProperty("user", user.get("short_user_id").getAsString());
        uploads.getAsJsonArray("events").add(body);
        return new BackendStandIn.Reply(200, new JsonObject());
    }

    /**
     * Distance from the fixes, duration from start to stop, and a score of 100 less 10 per harsh
     * brake or acceleration and up to 30 for the share of speeding fixes; the trip's map is the
     * route of the fixes with the harsh brakes and accelerations where they happened. Null
     * without fixes.
     */
    static JsonObject scoreTrip(JsonObject drive, JsonObject stop) {
        JsonArray locs = drive.getAsJsonArray("locs");
        if (locs.size() == 0) {
            return null;
        }
        double meters = 0;
        int brakes = 0;
        int accels = 0;
        int speeding = 0;
        JsonObject prev = null;
        JsonArray points = new JsonArray();
        JsonArray events = new JsonArray();
        for (JsonElement e : locs) {
            JsonObject loc = e.getAsJsonObject();
            points.add(mapPoint(loc));
            double sp = loc.get("sp").getAsDouble();
            if (sp > SPEEDING_MPS) {
                speeding++;
            }
            if (prev != null) {
                meters += distance(prev, loc);
                double dt = (loc.get("epoch").getAsLong() - prev.get("epoch").getAsLong()) / 1000.0;
                double prevSp = prev.get("sp").getAsDouble();
                if (dt > 0 && sp >= 0 && prevSp >= 0) {
                    double a = (sp - prevSp) / dt;
                    if (a <= -HARSH_MPS2) {
                        brakes++;
                        events.add(mapEvent("HARD_BRAKE", loc));
                    } else if (a >= HARSH_MPS2) {
                        accels++;
                        events.add(mapEvent("HARD_ACCEL", loc));
                    }
                }
            }
            prev = loc;
        }
        JsonObject first = locs.get(0).getAsJsonObject();
        JsonObject last = locs.get(locs.size() - 1).getAsJsonObject();
        double speedingShare = (double) speeding / locs.size();
        double score = Math.max(0, 100 - 10 * brakes - 10 * accels - 30 * speedingShare);
        score = Math.round(score * 10) / 10.0;

        JsonObject trip = new JsonObject();
        trip.addProperty("drive_id", drive.get("drive_id").getAsString());
        trip.addProperty("hide", false);
        trip.addProperty("tz", "UTC");
        trip.add("start", position(drive.get("start_ts").getAsLong(), first));
        trip.add("end", position(stop.get("ts").getAsLong(), last));
        trip.addProperty("distance_mapmatched_km", Math.round(meters / 100.0) / 10.0);
        trip.addProperty("trip_state", "COMPLETE");
        trip.addProperty("star_rating", stars(score));
        trip.addProperty("star_rating_accel", Math.max(1.0, 5.0 - accels));
        trip.addProperty("star_rating_brake", Math.max(1.0, 5.0 - brakes));
        trip.addProperty("star_rating_speeding", stars(100 - 100 * speedingShare));
        trip.addProperty("star_rating_turn", -1.0);
        trip.addProperty("star_rating_phone_motion", -1.0);
        trip.addProperty("star_rating_night", -1.0);
        trip.addProperty("star_rating_smoothness", -1.0);
        trip.addProperty("star_rating_awareness", -1.0);
        trip.addProperty("star_rating_roads", -1.0);
        trip.addProperty("night", false);
        trip.addProperty("primary_driver", true);
        trip.addProperty("passenger_star_rating", -1.0);
        trip.addProperty("tag_only", false);
        trip.addProperty("classification_label", "DRIVER");
        trip.addProperty("score", score);
        trip.addProperty("passenger_score", -1.0);
        trip.addProperty("stop_reason", stop.get("method").getAsString());
        JsonObject map = new JsonObject();
        map.add("points", points);
        map.add("events", events);
        trip.add("map", map);
        return trip;
    }

    private static JsonObject mapPoint(JsonObject loc) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", loc.get("lat").getAsDouble());
        p.addProperty("lng", loc.get("lon").getAsDouble());
        return p;
    }

    /** A harsh event at the fix where it was measured, costing the 10 points the score takes off. */
    private static JsonObject mapEvent(String type, JsonObject loc) {
        JsonObject event = mapPoint(loc);
        event.addProperty("type", type);
        event.addProperty("ts", loc.get("epoch").getAsLong());
        event.addProperty("penalty", 10.0);
        return event;
    }

    private static double stars(double score) {
        return Math.max(1.0, Math.round(score / 20.0 * 2) / 2.0);
    }

    private static JsonObject position(long ts, JsonObject loc) {
        JsonObject p = new JsonObject();
        p.addProperty("ts", ts);
        p.addProperty("lat", loc.get("lat").getAsDouble());
        p.addProperty("lon", loc.get("lon").getAsDouble());
        return p;
    }

    private static double distance(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("lat").getAsDouble());
        double lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.get("lon").getAsDouble() - a.get("lon").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Adds the trip to the user's list with the next processing sequence. */
    static void addTrip(JsonObject user, JsonObject trip) {
        if (!user.has("trips")) {
            user.add("trips", new JsonArray());
        }
        long sequence = 0;
        for (JsonElement e : user.getAsJsonArray("trips")) {
            JsonObject t = e.getAsJsonObject();
            if (t.has("processing_sequence")) {
                sequence = Math.max(sequence, t.get("processing_sequence").getAsLong());
            }
        }
        trip.addProperty("processing_sequence", sequence + 1);
        user.getAsJsonArray("trips").add(trip);
    }

    private static boolean hasTrip(JsonObject user, String driveId) {
        if (!user.has("trips")) {
            return false;
        }
        for (JsonElement e : user.getAsJsonArray("trips")) {
            if (driveId.equals(e.getAsJsonObject().get("drive_id").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The user of the request's X-Cmt-Session-id, as the SDK endpoints keep sessions. */
    private JsonObject sessionUser(BackendStandIn.Request r) {
        String sessionId = r.header("X-Cmt-Session-id");
        if (sessionId == null || !sdk.has("sessions") || !sdk.getAsJsonObject("sessions").has(sessionId)) {
            return null;
        }
        String userId = sdk.getAsJsonObject("sessions").get(sessionId).getAsString();
        if (!sdk.has("users")) {
            return null;
        }
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.has("short_user_id") && userId.equals(user.get("short_user_id").getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static String query(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0 && pair.substring(0, i).equals(name)) {
                try {
                    return java.net.URLDecoder.decode(pair.substring(i + 1), "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    return pair.substring(i + 1);
                }
            }
        }
        return null;
    }
}
