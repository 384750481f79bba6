// Stand-in for the family-groups pass-through of the app (GroupManager: /api/v1/appusers,
// usergroups, groups, profilefields and drives): groups and memberships kept under the seed key
// "groups", members and their drives (trips) taken from the users under the "sdk" key. Objects
// link to each other by path as the app follows them (_links); lists come as result segments
// (count, next, results).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class GroupEndpoints {
    static final String API = "/api/v1/";

    private final JsonObject state;
    private final JsonObject groups;

    private GroupEndpoints(JsonObject state) {
        this.state = state;
        if (!state.has("groups")) {
            state.add("groups", new JsonObject());
        }
        groups = state.getAsJsonObject("groups");
        for (String key : new String[]{"groups", "memberships"}) {
            if (!groups.has(key)) {
                groups.add(key, new JsonArray());
            }
        }
    }

    /** One path per seeded user, group and membership, since the stand-in matches paths exactly. */
    public static void register(BackendStandIn s) {
        GroupEndpoints e = new GroupEndpoints(s.state);
        s.register("GET " + API + "appusers/me/", r -> e.withUser(r, me -> new BackendStandIn.Reply(200, e.profile(me))));
        s.register("GET " + API + "usergroups/", r -> e.withUser(r, me -> e.memberships(me, r.query)));
        s.register("GET " + API + "profilefields/", r -> e.withUser(r, me -> e.profileFields(me, r.query)));
        s.register("GET " + API + "drives/", r -> e.withUser(r, me -> e.drives(me, r.query)));
        s.register("GET " + API + "drives/*", r -> e.withUser(r, me -> e.drive(me, r.path.substring((API + "drives/").length()).replace("/", ""))));
        JsonObject sdk = s.state.getAsJsonObject("sdk");
        if (sdk != null && sdk.has("users")) {
            for (JsonElement u : sdk.getAsJsonArray("users")) {
                long id = u.getAsJsonObject().get("short_user_id").getAsLong();
                s.register("GET " + API + "appusers/" + id + "/", r -> e.withUser(r, me -> e.appUser(me, id)));
                for (int i = 0; i < FIELDS.length; i++) {
                    int field = i;
                    s.register("GET " + API + "profilefields/" + fieldId(id, field) + "/",
                            r -> e.withUser(r, me -> e.profileField(me, id, field)));
                }
            }
        }
        for (JsonElement g : e.groups.getAsJsonArray("groups")) {
            long id = g.getAsJsonObject().get("id").getAsLong();
            s.register("GET " + API + "groups/" + id + "/", r -> e.withUser(r, me -> e.group(me, id)));
        }
        for (JsonElement m : e.groups.getAsJsonArray("memberships")) {
            long id = m.getAsJsonObject().get("id").getAsLong();
            s.register("GET " + API + "usergroups/" + id + "/", r -> e.withUser(r, me -> e.membership(me, id)));
            s.register("PUT " + API + "usergroups/" + id + "/", r -> e.withUser(r, me -> e.updateMembership(me, id, r.body)));
            s.register("DELETE " + API + "usergroups/" + id + "/", r -> e.withUser(r, me -> e.deleteMembership(me, id)));
        }
    }

    interface UserEndpoint {
        BackendStandIn.Reply handle(JsonObject me);
    }

    BackendStandIn.Reply withUser(BackendStandIn.Request r, UserEndpoint endpoint) {
        JsonObject me = sessionUser(r);
        return me == null ? new BackendStandIn.Reply(401, BackendStandIn.error("no session")) : endpoint.handle(me);
    }

    /** A member is visible to themselves and to anyone who shares a group with them. */
    BackendStandIn.Reply appUser(JsonObject me, long id) {
        JsonObject user = user(id);
        if (user == null || !(id(me) == id || shareGroup(id(me), id))) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such user"));
        }
        return new BackendStandIn.Reply(200, profile(user));
    }

    /** The memberships of one user (the caller's own) or of one group the caller belongs to. */
    BackendStandIn.Reply memberships(JsonObject me, String query) {
        String userId = param(query, "user_id");
        String groupId = param(query, "group_id");
        JsonArray results = new JsonArray();
        for (JsonElement e : groups.getAsJsonArray("memberships")) {
            JsonObject m = e.getAsJsonObject();
            if (userId != null && userId.equals(m.get("user_id").getAsString()) && Long.parseLong(userId) == id(me)) {
                results.add(relationship(m));
            } else if (groupId != null && groupId.equals(m.get("group_id").getAsString())
                    && membershipOf(id(me), Long.parseLong(groupId)) != null) {
                results.add(relationship(m));
            }
        }
        return new BackendStandIn.Reply(200, segment(results));
    }

    /**
     * The drives of one user (the caller or a member of the caller's group), newest first as the
     * app asks, each as its links; hide=false leaves the hidden ones out.
     */
    BackendStandIn.Reply drives(JsonObject me, String query) {
        String userId = param(query, "user_id");
        JsonObject user = userId == null ? null : user(Long.parseLong(userId));
        if (user == null || !(id(me) == id(user) || shareGroup(id(me), id(user)))) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such user"));
        }
        java.util.List<JsonObject> trips = new java.util.ArrayList<>();
        for (JsonElement t : user.has("trips") ? user.getAsJsonArray("trips") : new JsonArray()) {
            if (!("false".equals(param(query, "hide")) && t.getAsJsonObject().get("hide").getAsBoolean())) {
                trips.add(t.getAsJsonObject());
            }
        }
        trips.sort(java.util.Comparator.comparingLong((JsonObject t) -> t.getAsJsonObject("start").get("ts").getAsLong()).reversed());
        JsonArray results = new JsonArray();
        for (JsonObject trip : trips) {
            JsonObject links = new JsonObject();
            links.addProperty("self", API + "drives/" + trip.get("drive_id").getAsString() + "/");
            links.addProperty("detail", API + "drives/" + trip.get("drive_id").getAsString() + "/");
            JsonObject link = new JsonObject();
            link.add("_links", links);
            results.add(link);
        }
        return new BackendStandIn.Reply(200, segment(results));
    }

    /** One drive of the caller or of a member of the caller's group: the trip with its id and user. */
    BackendStandIn.Reply drive(JsonObject me, String driveId) {
        for (JsonElement u : state.getAsJsonObject("sdk").getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            if (user.has("trips") && (id(me) == id(user) || shareGroup(id(me), id(user)))) {
                for (JsonElement t : user.getAsJsonArray("trips")) {
                    if (driveId.equals(t.getAsJsonObject().get("drive_id").getAsString())) {
                        JsonObject drive = t.getAsJsonObject().deepCopy();
                        drive.addProperty("id", driveId);
                        drive.addProperty("user_id", id(user));
                        return new BackendStandIn.Reply(200, drive);
                    }
                }
            }
        }
        return new BackendStandIn.Reply(404, BackendStandIn.error("no such drive"));
    }

    /** The profile fields a member shares with their family. */
    static final String[] FIELDS = {"first_name", "last_name", "username"};

    /** Name fields of a member the caller may see. */
    BackendStandIn.Reply profileFields(JsonObject me, String query) {
        String userId = param(query, "user_id");
        JsonObject user = userId == null ? null : user(Long.parseLong(userId));
        if (user == null || !(id(me) == id(user) || shareGroup(id(me), id(user)))) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such user"));
        }
        JsonArray results = new JsonArray();
        for (int i = 0; i < FIELDS.length; i++) {
            if (user.has(FIELDS[i])) {
                results.add(field(user, i));
            }
        }
        return new BackendStandIn.Reply(200, segment(results));
    }

    BackendStandIn.Reply profileField(JsonObject me, long userId, int index) {
        JsonObject user = user(userId);
        if (user == null || !user.has(FIELDS[index]) || !(id(me) == userId || shareGroup(id(me), userId))) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such field"));
        }
        return new BackendStandIn.Reply(200, field(user, index));
    }

    private static JsonObject field(JsonObject user, int index) {
        long id = fieldId(id(user), index);
        JsonObject field = new JsonObject();
        field.addProperty("id", id);
        field.addProperty("user_id", id(user));
        field.addProperty("field_name", FIELDS[index]);
        field.add("field_value", user.get(FIELDS[index]));
        field.addProperty("access_type", "FAMILY");
        JsonObject links = new JsonObject();
        links.addProperty("self", API + "profilefields/" + id + "/");
        links.addProperty("detail", API + "profilefields/" + id + "/");
        field.add("_links", links);
        return field;
    }

    private static long fieldId(long userId, int index) {
        return userId * 10 + index;
    }

    /** A group the caller belongs to or is invited to. */
    BackendStandIn.Reply group(JsonObject me, long id) {
        JsonObject group = find("groups", id);
        if (group == null || membershipOf(id(me), id) == null) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such group"));
        }
        JsonObject reply = group.deepCopy();
        JsonObject links = new JsonObject();
        links.addProperty("self", API + "groups/" + id + "/");
        links.addProperty("detail", API + "groups/" + id + "/");
        links.addProperty("create_user", API + "appusers/" + group.get("create_user_id").getAsLong() + "/");
        links.addProperty("memberships", API + "usergroups/?group_id=" + id);
        reply.add("_links", links);
        return new BackendStandIn.Reply(200, reply);
    }

    BackendStandIn.Reply membership(JsonObject me, long id) {
        JsonObject m = find("memberships", id);
        if (m == null || membershipOf(id(me), m.get("group_id").getAsLong()) == null) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such membership"));
        }
        return new BackendStandIn.Reply(200, relationship(m));
    }

    /**
     * The invited member answers their own invitation: INVITE_PENDING may only become MEMBER, and
     * only by that member. Joining a family leaves no second family: an earlier family membership
     * must have been left first.
     */
    BackendStandIn.Reply updateMembership(JsonObject me, long id, String body) {
        JsonObject m = find("memberships", id);
        if (m == null || m.get("user_id").getAsLong() != id(me)) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such membership"));
        }
        String status = JsonParser.parseString(body).getAsJsonObject().get("membership_status").getAsString();
        if (!"MEMBER".equals(status) || !"INVITE_PENDING".equals(m.get("membership_status").getAsString())) {
            return new BackendStandIn.Reply(400, BackendStandIn.error("cannot change " + m.get("membership_status").getAsString() + " to " + status));
        }
        for (JsonElement e : groups.getAsJsonArray("memberships")) {
            JsonObject other = e.getAsJsonObject();
            String otherStatus = other.get("membership_status").getAsString();
            if (other != m && other.get("user_id").getAsLong() == id(me)
                    && ("ADMIN".equals(otherStatus) || "MEMBER".equals(otherStatus))) {
                return new BackendStandIn.Reply(409, BackendStandIn.error("already in a family"));
            }
        }
        m.addProperty("membership_status", "MEMBER");
        return new BackendStandIn.Reply(200, relationship(m));
    }

    /** Declining an invitation (or leaving) removes the caller's own membership. */
    BackendStandIn.Reply deleteMembership(JsonObject me, long id) {
        JsonObject m = find("memberships", id);
        if (m == null || m.get("user_id").getAsLong() != id(me)) {
            return new BackendStandIn.Reply(404, BackendStandIn.error("no such membership"));
        }
        groups.getAsJsonArray("memberships").remove(m);
        return new BackendStandIn.Reply(204, null);
    }

    JsonObject profile(JsonObject user) {
        long id = id(user);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", id);
        profile.add("username", user.get("username"));
        JsonObject links = new JsonObject();
        links.addProperty("self", API + "appusers/" + id + "/");
        links.addProperty("detail", API + "appusers/" + id + "/");
        links.addProperty("usergroups", API + "usergroups/?user_id=" + id);
        links.addProperty("drives", API + "drives/?user_id=" + id);
        links.addProperty("profile_fields", API + "profilefields/?user_id=" + id);
        profile.add("_links", links);
        return profile;
    }

    private static JsonObject relationship(JsonObject m) {
        JsonObject reply = m.deepCopy();
        long id = m.get("id").getAsLong();
        JsonObject links = new JsonObject();
        links.addProperty("self", API + "usergroups/" + id + "/");
        links.addProperty("detail", API + "usergroups/" + id + "/");
        links.addProperty("group", API + "groups/" + m.get("group_id").getAsLong() + "/");
        links.addProperty("user", API + "appusers/" + m.get("user_id").getAsLong() + "/");
        reply.add("_links", links);
        return reply;
    }

    private static JsonObject segment(JsonArray results) {
        JsonObject segment = new JsonObject();
        segment.addProperty("count", results.size());
        segment.add("next", null);
        segment.add("previous", null);
        segment.add("results", results);
        return segment;
    }

    private boolean shareGroup(long a, long b) {
        for (JsonElement e : groups.getAsJsonArray("groups")) {
            long group = e.getAsJsonObject().get("id").getAsLong();
            if (membershipOf(a, group) != null && membershipOf(b, group) != null) {
                return true;
            }
        }
        return false;
    }

    private JsonObject membershipOf(long user, long group) {
        for (JsonElement e : groups.getAsJsonArray("memberships")) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("user_id").getAsLong() == user && m.get("group_id").getAsLong() == group) {
                return m;
            }
        }
        return null;
    }

    private JsonObject find(String list, long id) {
        for (JsonElement e : groups.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject user(long id) {
        for (JsonElement e : state.getAsJsonObject("sdk").getAsJsonArray("users")) {
            if (id(e.getAsJsonObject()) == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static long id(JsonObject user) {
        return user.get("short_user_id").getAsLong();
    }

    private static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The user of the request's X-Cmt-Session-id, as the SDK endpoints keep sessions. */
    private JsonObject sessionUser(BackendStandIn.Request r) {
        String sessionId = r.header("X-Cmt-Session-id");
        JsonObject sdk = state.getAsJsonObject("sdk");
        if (sessionId == null || sdk == null || !sdk.has("sessions") || !sdk.getAsJsonObject("sessions").has(sessionId)) {
            return null;
        }
        return user(sdk.getAsJsonObject("sessions").get(sessionId).getAsLong());
    }
}
