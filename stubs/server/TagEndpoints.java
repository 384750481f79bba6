// Stand-in for the backend's vehicle and Bluetooth tag endpoints (part of the SDK server): the
// user's vehicles, linking a tag to a vehicle, tag link state, tag locations, tag connection
// registration and the tag company id, all on the in-memory state under the "tags" seed key.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class TagEndpoints {
    private static final String P = "/mobile/v3/";

    static void register(BackendStandIn s) {
        JsonObject tags = s.state.getAsJsonObject("tags");
        if (tags == null) {
            tags = new JsonObject();
            s.state.add("tags", tags);
        }
        final JsonObject t = tags;
        if (!t.has("vehicles")) {
            t.add("vehicles", new JsonObject());
        }
        if (!t.has("known_tags")) {
            t.add("known_tags", new JsonArray());
        }
        if (!t.has("connections")) {
            t.add("connections", new JsonArray());
        }
        s.register("GET " + P + "get_vehicles_v2", r -> vehiclesReply(t, r, true));
        s.register("POST " + P + "add_vehicle_v2", r -> upsert(t, r, false));
        s.register("POST " + P + "update_vehicle_v2", r -> upsert(t, r, true));
        s.register("POST " + P + "set_vehicle_tag_v2", r -> setVehicleTag(t, r));
        s.register("POST " + P + "get_tags_link_state", r -> linkState(t, r));
        s.register("GET " + P + "get_tag_locations", r -> locations(t, r));
        s.register("POST " + P + "register_tag_connection", r -> registerConnection(t, r));
        s.register("GET " + P + "get_tag_company_id", r -> companyId(t, r));
        s.register("POST " + P + "set_vehicle_tag", r -> setVehicleTagV1(t, r));
        s.register("POST " + P + "add_vehicle", r -> upsertV1(t, r, false));
        s.register("POST " + P + "update_vehicle", r -> upsertV1(t, r, true));
    }

    /** The caller's vehicles: keyed by the session id, or by the seeded user without one. */
    private static JsonArray userVehicles(JsonObject t, BackendStandIn.Request r) {
        String session = r.header("X-Cmt-Session-id");
        String user = session == null || session.isEmpty() ? t.get("default_user").getAsString() : session;
        JsonObject all = t.getAsJsonObject("vehicles");
        if (!all.has(user)) {
            all.add(user, new JsonArray());
        }
        return all.getAsJsonArray(user);
    }

    private static BackendStandIn.Reply vehiclesReply(JsonObject t, BackendStandIn.Request r, boolean filter) {
        JsonArray list = new JsonArray();
        for (JsonElement v : userVehicles(t, r)) {
            if (!filter || matchesQuery(v.getAsJsonObject(), r.query)) {
                list.add(v);
            }
        }
        JsonObject body = new JsonObject();
        body.add("vehicles", list);
        return new BackendStandIn.Reply(200, body);
    }

    /** Search parameters: every given field must contain the given text (case-insensitive). */
    private static boolean matchesQuery(JsonObject v, String query) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
            String want = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8).toLowerCase(Locale.US) : "";
            JsonElement have = v.get(key);
            if (have == null || have.isJsonNull() || !have.getAsString().toLowerCase(Locale.US).contains(want)) {
                return false;
            }
        }
        return true;
    }

    private static BackendStandIn.Reply upsert(JsonObject t, BackendStandIn.Request r, boolean update) {
        JsonObject v = JsonParser.parseString(r.body).getAsJsonObject();
        JsonArray mine = userVehicles(t, r);
        if (update) {
            long id = v.has("short_vehicle_id") ? v.get("short_vehicle_id").getAsLong() : 0;
            JsonObject old = find(mine, id);
            if (old == null) {
                return new BackendStandIn.Reply(404, BackendStandIn.error("NO_SUCH_VEHICLE"));
            }
            for (String k : v.keySet()) {
                // The link is only changed through set_vehicle_tag_v2.
                if (!k.startsWith("tag_")) {
                    old.add(k, v.get(k));
                }
            }
        } else {
            long next = t.has("next_vehicle_id") ? t.get("next_vehicle_id").getAsLong() : 1;
            t.addProperty("next_vehicle_id", next + 1);
            v.addProperty("short_vehicle_id", next);
            v.addProperty("vehicle_id", "v" + next);
            v.remove("tag_mac_address");
            v.addProperty("tag_is_active", false);
            mine.add(v);
        }
        return vehiclesReply(t, r, false);
    }

    private static JsonObject find(JsonArray vehicles, long shortId) {
        for (JsonElement e : vehicles) {
            if (e.getAsJsonObject().get("short_vehicle_id").getAsLong() == shortId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject knownTag(JsonObject t, String mac) {
        for (JsonElement e : t.getAsJsonArray("known_tags")) {
            if (e.getAsJsonObject().get("tag_mac_address").getAsString().equalsIgnoreCase(mac)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The vehicle (of any user) the tag is linked to, or null. */
    private static JsonObject linkedVehicle(JsonObject t, String mac) {
        JsonObject all = t.getAsJsonObject("vehicles");
        for (String user : all.keySet()) {
            for (JsonElement e : all.getAsJsonArray(user)) {
                JsonElement m = e.getAsJsonObject().get("tag_mac_address");
                if (m != null && !m.isJsonNull() && m.getAsString().equalsIgnoreCase(mac)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static BackendStandIn.Reply setVehicleTag(JsonObject t, BackendStandIn.Request r) {
        return setVehicleTag(t, r, JsonParser.parseString(r.body).getAsJsonObject());
    }

    private static BackendStandIn.Reply setVehicleTag(JsonObject t, BackendStandIn.Request r, JsonObject req) {
        JsonObject vehicle = find(userVehicles(t, r), req.get("short_vehicle_id").getAsLong());
        if (vehicle == null) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("NO_SUCH_VEHICLE"));
        }
        JsonElement macElement = req.get("tag_mac_address");
        JsonObject body = new JsonObject();
        JsonArray instructions = new JsonArray();
        if (macElement == null || macElement.isJsonNull()) {
            // A null MAC unlinks the vehicle's tag.
            vehicle.add("tag_mac_address", null);
            vehicle.addProperty("tag_is_active", false);
            vehicle.add("tag_link_date", null);
            body.add("tag_mac_address", null);
        } else {
            String mac = macElement.getAsString().toLowerCase(Locale.US);
            JsonObject tag = knownTag(t, mac);
            if (tag == null) {
                return new BackendStandIn.Reply(400, BackendStandIn.error("UNKNOWN_TAG"));
            }
            JsonObject other = linkedVehicle(t, mac);
            if (other != null && other != vehicle) {
                return new BackendStandIn.Reply(409, BackendStandIn.error("TAG_ALREADY_IN_USE"));
            }
            vehicle.addProperty("tag_mac_address", mac);
            vehicle.addProperty("tag_is_active", true);
            vehicle.addProperty("tag_link_date", isoNow());
            body.addProperty("tag_mac_address", mac);
            // A new tag sends its challenge; it is answered with the tag's activation commands.
            JsonElement challenge = req.get("challenge");
            if (challenge != null && !challenge.isJsonNull() && tag.has("activation_commands")) {
                for (JsonElement c : tag.getAsJsonArray("activation_commands")) {
                    JsonObject command = new JsonObject();
                    command.add("data", c);
                    instructions.add(command);
                }
            }
        }
        body.add("instructions", instructions);
        return new BackendStandIn.Reply(200, body);
    }

    private static BackendStandIn.Reply linkState(JsonObject t, BackendStandIn.Request r) {
        JsonObject req = JsonParser.parseString(r.body).getAsJsonObject();
        JsonArray states = new JsonArray();
        for (JsonElement m : req.getAsJsonArray("tag_mac_addresses")) {
            String mac = m.getAsString().toLowerCase(Locale.US);
            JsonObject tag = knownTag(t, mac);
            boolean linked = linkedVehicle(t, mac) != null;
            JsonObject state = new JsonObject();
            state.addProperty("tag_mac_address", mac);
            state.addProperty("is_linked", linked);
            state.addProperty("can_link", tag != null && !linked);
            state.addProperty("supports_blink", tag != null && tag.has("supports_blink") && tag.get("supports_blink").getAsBoolean());
            state.addProperty("supports_beep", tag != null && tag.has("supports_beep") && tag.get("supports_beep").getAsBoolean());
            states.add(state);
        }
        JsonObject body = new JsonObject();
        body.add("tags", states);
        return new BackendStandIn.Reply(200, body);
    }

    /**
     * Each of the user's tagged vehicles: whether its tag has registered a connection, and where it
     * was at the last connection that carried a position (no location when none did).
     */
    private static BackendStandIn.Reply locations(JsonObject t, BackendStandIn.Request r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : userVehicles(t, r)) {
            JsonObject v = e.getAsJsonObject();
            JsonElement mac = v.get("tag_mac_address");
            if (mac == null || mac.isJsonNull()) {
                continue;
            }
            boolean connected = false;
            JsonObject last = null;
            for (JsonElement c : t.getAsJsonArray("connections")) {
                JsonObject conn = c.getAsJsonObject();
                if (mac.getAsString().equalsIgnoreCase(conn.get("tag_mac_address").getAsString())) {
                    connected = true;
                    if (conn.has("lat")) {
                        last = conn;
                    }
                }
            }
            JsonObject entry = new JsonObject();
            entry.add("tag_mac_address", mac);
            entry.addProperty("connected", connected);
            if (last != null) {
                JsonObject loc = new JsonObject();
                loc.add("lat", last.get("lat"));
                loc.add("lon", last.get("lon"));
                loc.add("epoch", last.get("epoch"));
                entry.add("location", loc);
            }
            list.add(entry);
        }
        JsonObject body = new JsonObject();
        body.add("tags", list);
        return new BackendStandIn.Reply(200, body);
    }

    /** Records that a tag connected; answers with the vehicle it is linked to, if any. */
    private static BackendStandIn.Reply registerConnection(JsonObject t, BackendStandIn.Request r) {
        JsonObject req = JsonParser.parseString(r.body).getAsJsonObject();
        JsonElement macElement = req.get("tag_mac_address");
        if (macElement == null || macElement.isJsonNull()) {
            return new BackendStandIn.Reply(400, BackendStandIn.error("MISSING_TAG_MAC_ADDRESS"));
        }
        String mac = macElement.getAsString().toLowerCase(Locale.US);
        if (knownTag(t, mac) == null) {
            return new BackendStandIn.Reply(400, BackendStandIn.error("UNKNOWN_TAG"));
        }
        JsonObject conn = req.deepCopy();
        conn.addProperty("tag_mac_address", mac);
        conn.addProperty("ts", isoNow());
        conn.addProperty("epoch", System.currentTimeMillis());
        t.getAsJsonArray("connections").add(conn);
        JsonObject body = new JsonObject();
        JsonObject vehicle = linkedVehicle(t, mac);
        body.addProperty("tag_mac_address", mac);
        body.add("short_vehicle_id", vehicle == null ? null : vehicle.get("short_vehicle_id"));
        return new BackendStandIn.Reply(200, body);
    }

    /** The company id of a known tag, or the company's own id for any other. */
    private static BackendStandIn.Reply companyId(JsonObject t, BackendStandIn.Request r) {
        String mac = null;
        if (r.query != null) {
            for (String pair : r.query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals("tag_mac_address") && kv.length > 1) {
                    mac = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        JsonObject tag = mac == null ? null : knownTag(t, mac);
        JsonObject body = new JsonObject();
        body.add("tag_company_id", tag != null && tag.has("company_id") ? tag.get("company_id") : t.get("company_id"));
        return new BackendStandIn.Reply(200, body);
    }

    /** The first tag API: link by the vehicle's short id; the body is turned into the v2 request. */
    private static BackendStandIn.Reply setVehicleTagV1(JsonObject t, BackendStandIn.Request r) {
        JsonObject req = JsonParser.parseString(r.body).getAsJsonObject();
        JsonObject v2 = new JsonObject();
        v2.add("short_vehicle_id", req.get("vehicle_id"));
        v2.add("tag_mac_address", req.get("tag_mac_address"));
        return setVehicleTag(t, r, v2);
    }

    /** The first tag API names the vehicle by its tag: add makes a vehicle linked to the tag, update changes it. */
    private static BackendStandIn.Reply upsertV1(JsonObject t, BackendStandIn.Request r, boolean update) {
        JsonObject req = JsonParser.parseString(r.body).getAsJsonObject();
        String mac = req.get("tag_mac_address").getAsString().toLowerCase(Locale.US);
        JsonObject vehicle = linkedVehicle(t, mac);
        if (update) {
            if (vehicle == null || !userVehicles(t, r).contains(vehicle)) {
                return new BackendStandIn.Reply(404, BackendStandIn.error("NO_SUCH_VEHICLE"));
            }
        } else {
            if (knownTag(t, mac) == null) {
                return new BackendStandIn.Reply(400, BackendStandIn.error("UNKNOWN_TAG"));
            }
            if (vehicle != null) {
                return new BackendStandIn.Reply(409, BackendStandIn.error("TAG_ALREADY_IN_USE"));
            }
            long next = t.has("next_vehicle_id") ? t.get("next_vehicle_id").getAsLong() : 1;
            t.addProperty("next_vehicle_id", next + 1);
            vehicle = new JsonObject();
            vehicle.addProperty("short_vehicle_id", next);
            vehicle.addProperty("vehicle_id", "v" + next);
            vehicle.addProperty("tag_mac_address", mac);
            vehicle.addProperty("tag_is_active", true);
            vehicle.addProperty("tag_link_date", isoNow());
            userVehicles(t, r).add(vehicle);
        }
        for (String k : new String[]{"nickname", "vin", "registration"}) {
            JsonElement value = req.get(k);
            if (value != null && !value.isJsonNull()) {
                vehicle.add(k, value);
            }
        }
        return vehiclesReply(t, r, false);
    }

    private static String isoNow() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }
}
