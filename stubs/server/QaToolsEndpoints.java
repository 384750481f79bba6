// Stand-in for the backend's QA tools that the debug menu's "add fake trip" calls through the SDK
// pass-through: the fake-drive templates (seed key "qa_tools") and the creation of a fake drive,
// which is scored like an uploaded trip and put on the signed-in user's trip list.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

final class QaToolsEndpoints {
    private final JsonObject qa;
    private final JsonObject sdk;

    private QaToolsEndpoints(JsonObject qa, JsonObject sdk) {
        this.qa = qa;
        this.sdk = sdk;
    }

    static void register(BackendStandIn s) {
        QaToolsEndpoints e = new QaToolsEndpoints(s.state.getAsJsonObject("qa_tools"), s.state.getAsJsonObject("sdk"));
        s.register("GET /api/v1/qatools/fake-drives/", e::templates);
        s.register("POST /api/v1/qatools/fake-drives/", e::createFakeDrive);
    }

    /** The names of the drive templates. */
    BackendStandIn.Reply templates(BackendStandIn.Request r) {
        if (sessionUser(r) == null) {
            return new BackendStandIn.Reply(401, BackendStandIn.error("no session"));
        }
        JsonArray names = new JsonArray();
        for (JsonElement t : qa.getAsJsonArray("fake_drive_templates")) {
            names.add(t.getAsJsonObject().get("name").getAsString());
        }
        JsonObject reply = new JsonObject();
        reply.add("results", names);
        return new BackendStandIn.Reply(200, reply);
    }

    /**
     * Plays the named template as a drive that ended now and adds the scored trip to the session
     * user's list. An unknown template is 404; a user_id that is not the session's user is 403.
     */
    BackendStandIn.Reply createFakeDrive(BackendStandIn.Request r) {
        JsonObject user = sessionUser(r);
        if (user == null) {
            return new BackendStandIn.Reply(401, BackendStandIn.error("no session"));
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(r.body).getAsJsonObject();
        } catch (RuntimeException ex) {
            return new BackendStandIn.Reply(400, BackendStandIn.error("not JSON"));
        }
        String userId = body.has("user_id") ? body.get("user_id").getAsString() : "";
        if (!userId.isEmpty() && !userId.equals(user.get("short_user_id").getAsString())) {
            return new BackendStandIn.Reply(403, BackendStandIn.error("fake drives only for the signed-in user"));
        }
        JsonObject template = null;
        for (JsonElement t : qa.getAsJsonArray("fake_drive_templates")) {
            if (body.has("drive_file") && t.getAsJsonObject().get("name").getAsString().equals(body.get("drive_file").getAsString())) {
                template = t.getAsJsonObject();
            }
        }
        if (template == null) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such template"));
        }
        JsonArray offsets = template.getAsJsonArray("locs");
        long end = System.currentTimeMillis();
        long start = end - offsets.get(offsets.size() - 1).getAsJsonObject().get("epoch").getAsLong();
        JsonObject drive = new JsonObject();
        drive.addProperty("drive_id", "fake-" + UUID.randomUUID());
        drive.addProperty("start_ts", start);
        JsonArray locs = new JsonArray();
        for (JsonElement e : offsets) {
            JsonObject loc = e.getAsJsonObject().deepCopy();
            loc.addProperty("epoch", start + loc.get("epoch").getAsLong());
            locs.add(loc);
        }
        drive.add("locs", locs);
        JsonObject stop = new JsonObject();
        stop.addProperty("ts", end);
        stop.addProperty("method", "FAKE");
        JsonObject trip = UploadEndpoints.scoreTrip(drive, stop);
        trip.addProperty("tag_only", body.has("phone_only") && !body.get("phone_only").getAsBoolean());
        UploadEndpoints.addTrip(user, trip);
        JsonObject reply = new JsonObject();
        reply.addProperty("user_id", user.get("short_user_id").getAsString());
        reply.addProperty("drive_id", drive.get("drive_id").getAsString());
        return new BackendStandIn.Reply(200, reply);
    }

    /** The user of the request's X-Cmt-Session-id, as the SDK endpoints keep sessions. */
    private JsonObject sessionUser(BackendStandIn.Request r) {
        String sessionId = r.header("X-Cmt-Session-id");
        if (sessionId == null || !sdk.has("sessions") || !sdk.getAsJsonObject("sessions").has(sessionId)) {
            return null;
        }
        String userId = sdk.getAsJsonObject("sessions").get(sessionId).getAsString();
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.has("short_user_id") && userId.equals(user.get("short_user_id").getAsString())) {
                return user;
            }
        }
        return null;
    }
}
