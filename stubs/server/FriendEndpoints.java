// Stand-in for the SDK server's friend endpoints (/mobile/v3/*): friend list, friend requests,
// invitations (by username, email or mobile, with a secret for invite links), removal and username
// search, on the in-memory state under the "friends" key of the seed (users and sessions are the
// "sdk" key's).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class FriendEndpoints {
    private final JsonObject sdk;
    private final JsonObject friends;

    private FriendEndpoints(JsonObject sdk, JsonObject friends) {
        this.sdk = sdk;
        this.friends = friends;
        for (String key : new String[]{"friendships", "invites", "outbox"}) {
            if (!friends.has(key)) {
                friends.add(key, new JsonArray());
            }
        }
    }

    public static void register(BackendStandIn s) {
        for (String key : new String[]{"sdk", "friends"}) {
            if (!s.state.has(key)) {
                s.state.add(key, new JsonObject());
            }
        }
        FriendEndpoints e = new FriendEndpoints(s.state.getAsJsonObject("sdk"), s.state.getAsJsonObject("friends"));
        s.register("GET /mobile/v3/get_friends", e::getFriends);
        s.register("GET /mobile/v3/get_friend_requests", e::getFriendRequests);
        s.register("POST /mobile/v3/accept_friend_invites", e::acceptInvites);
        s.register("POST /mobile/v3/ignore_friend_invites", e::ignoreInvites);
        s.register("POST /mobile/v3/invite_friends", e::inviteFriends);
        s.register("POST /mobile/v3/remove_friends", e::removeFriends);
        s.register("POST /mobile/v3/validate_username", e::validateUsername);
    }

    BackendStandIn.Reply getFriends(BackendStandIn.Request r) {
        JsonObject me = sessionUser(r);
        return me == null ? sessionError() : new BackendStandIn.Reply(200, friendList(me));
    }

    BackendStandIn.Reply getFriendRequests(BackendStandIn.Request r) {
        JsonObject me = sessionUser(r);
        return me == null ? sessionError() : new BackendStandIn.Reply(200, requestsReceived(me));
    }

    /**
     * Accepts invitations by id (one sent to the caller) or by secret (any open one the caller did
     * not send); each makes the sender and the caller friends. One that cannot be accepted rejects
     * the whole request. Answers with the caller's friend list.
     */
    BackendStandIn.Reply acceptInvites(BackendStandIn.Request r) {
        JsonObject me = sessionUser(r);
        if (me == null) {
            return sessionError();
        }
        List<JsonObject> accepted = new ArrayList<>();
        for (JsonElement e : list(body(r), "invites")) {
            JsonObject invitation = e.getAsJsonObject();
            JsonObject invite = invitation.has("invite_id")
                    ? openInviteTo(me, invitation.get("invite_id").getAsInt())
                    : openInviteBySecret(string(invitation, "invite_secret"));
            if (invite == null || id(me) == invite.get("from").getAsLong()) {
                return error(404, SdkEndpoints.INVALID_DETAILS, "no open invitation " + invitation);
            }
            accepted.add(invite);
        }
        for (JsonObject invite : accepted) {
            invite.addProperty("status", "accepted");
            invite.addProperty("to", id(me));
            makeFriends(id(me), invite.get("from").getAsLong());
        }
        return new BackendStandIn.Reply(200, friendList(me));
    }

    /** Declines invitations sent to the caller; answers with the requests still open. */
    BackendStandIn.Reply ignoreInvites(BackendStandIn.Request r) {
        JsonObject me = sessionUser(r);
        if (me == null) {
            return sessionError();
        }
        List<JsonObject> ignored = new ArrayList<>();
        for (JsonElement e : list(body(r), "invites")) {
            JsonObject invitation = e.getAsJsonObject();
            JsonObject invite = invitation.has("invite_id")
                    ? openInviteTo(me, invitation.get("invite_id").getAsInt()) : null;
            if (invite == null) {
                return error(404, SdkEndpoints.INVALID_DETAILS, "no open invitation " + invitation);
            }
            ignored.add(invite);
        }
        for (JsonObject invite : ignored) {
            invite.addProperty("status", "ignored");
        }
        return new BackendStandIn.Reply(200, requestsReceived(me));
    }

    /**
     * Invites each invitee: a user found by username, email or mobile gets a friend request; an
     * email or mobile without an account gets a message with an invite link (kept in the outbox).
     * An unknown username, the caller themself or an existing friend rejects the whole request.
     * An open invitation to the same person is not sent twice.
     */
    BackendStandIn.Reply inviteFriends(BackendStandIn.Request r) {
        JsonObject me = sessionUser(r);
        if (me == null) {
            return sessionError();
        }
        JsonArray invitees = list(body(r), "to");
        if (invitees.size() == 0) {
            return error(400, SdkEndpoints.INVALID_DETAILS, "no invitees");
        }
        List<JsonObject> toSend = new ArrayList<>();
        for (JsonElement e : invitees) {
            JsonObject invitee = e.getAsJsonObject();
            String username = string(invitee, "username");
            String email = string(invitee, "email");
            String mobile = string(invitee, "mobile");
            JsonObject user = username != null ? userBy("username", username)
                    : email != null ? userBy("email", email) : userBy("mobile", mobile);
            if (user == null && (username != null || (email == null && mobile == null))) {
                return error(404, SdkEndpoints.ACCOUNT_NOT_FOUND, "no such user: " + invitee);
            }
            if (user != null && (user == me || areFriends(id(me), id(user)))) {
                return error(400, SdkEndpoints.INVALID_DETAILS, "cannot invite " + invitee);
            }
            JsonObject invite = new JsonObject();
            invite.addProperty("from", id(me));
            if (user != null) {
                invite.addProperty("to", id(user));
            } else {
                invite.addProperty("to_email", email);
                invite.addProperty("to_mobile", mobile);
            }
            invite.addProperty("to_name", string(invitee, "name"));
            toSend.add(invite);
        }
        for (JsonObject invite : toSend) {
            if (findOpenDuplicate(invite) != null) {
                continue;
            }
            invite.addProperty("invite_id", nextInviteId());
            invite.addProperty("invite_date", now());
            invite.addProperty("secret", "inv-" + UUID.randomUUID());
            invite.addProperty("status", "pending");
            friends.getAsJsonArray("invites").add(invite);
            if (!invite.has("to")) {
                JsonObject message = new JsonObject();
                message.add("to", invite.has("to_email") && !invite.get("to_email").isJsonNull()
                        ? invite.get("to_email") : invite.get("to_mobile"));
                message.addProperty("from_name", name(me));
                message.addProperty("link", "invite=" + invite.get("secret").getAsString());
                friends.getAsJsonArray("outbox").add(message);
            }
        }
        return new BackendStandIn.Reply(200, new JsonObject());
    }

    /** Ends friendships with the listed friends; one who is not a friend rejects the request. */
    BackendStandIn.Reply removeFriends(BackendStandIn.Request r) {
        JsonObject me = sessionUser(r);
        if (me == null) {
            return sessionError();
        }
        JsonArray removals = list(body(r), "friends");
        for (JsonElement e : removals) {
            if (!areFriends(id(me), e.getAsJsonObject().get("friend_id").getAsLong())) {
                return error(404, SdkEndpoints.INVALID_DETAILS, "not a friend: " + e);
            }
        }
        for (JsonElement e : removals) {
            long other = e.getAsJsonObject().get("friend_id").getAsLong();
            JsonArray friendships = friends.getAsJsonArray("friendships");
            for (int i = friendships.size() - 1; i >= 0; i--) {
                if (pairOf(friendships.get(i).getAsJsonArray(), id(me), other)) {
                    friendships.remove(i);
                }
            }
        }
        return new BackendStandIn.Reply(200, friendList(me));
    }

    /** The usernames starting with the name sent (any case), exact matches first, then by name. */
    BackendStandIn.Reply validateUsername(BackendStandIn.Request r) {
        if (sessionUser(r) == null) {
            return sessionError();
        }
        String wanted = string(body(r), "username");
        if (wanted == null || wanted.trim().isEmpty()) {
            return error(400, SdkEndpoints.INVALID_DETAILS, "username is required");
        }
        String prefix = wanted.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            String username = string(e.getAsJsonObject(), "username");
            if (username != null && username.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                names.add(username);
            }
        }
        names.sort((a, b) -> {
            boolean aExact = a.equalsIgnoreCase(wanted);
            boolean bExact = b.equalsIgnoreCase(wanted);
            return aExact != bExact ? (aExact ? -1 : 1) : a.compareToIgnoreCase(b);
        });
        JsonArray usernames = new JsonArray();
        for (String name : names) {
            usernames.add(name);
        }
        JsonObject reply = new JsonObject();
        reply.add("usernames", usernames);
        return new BackendStandIn.Reply(200, reply);
    }

    private JsonObject friendList(JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonElement e : friends.getAsJsonArray("friendships")) {
            JsonArray pair = e.getAsJsonArray();
            long other = pair.get(0).getAsLong() == id(me) ? pair.get(1).getAsLong()
                    : pair.get(1).getAsLong() == id(me) ? pair.get(0).getAsLong() : 0;
            JsonObject user = other == 0 ? null : userBy("short_user_id", Long.toString(other));
            if (user != null) {
                JsonObject friend = new JsonObject();
                friend.addProperty("friend_id", other);
                friend.addProperty("name", string(user, "username"));
                list.add(friend);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("friends", list);
        return reply;
    }

    private JsonObject requestsReceived(JsonObject me) {
        JsonArray list = new JsonArray();
        for (JsonElement e : friends.getAsJsonArray("invites")) {
            JsonObject invite = e.getAsJsonObject();
            if (isOpen(invite) && invite.has("to") && invite.get("to").getAsLong() == id(me)) {
                JsonObject from = userBy("short_user_id", invite.get("from").getAsString());
                JsonObject request = new JsonObject();
                request.add("invite_id", invite.get("invite_id"));
                request.add("invite_date", invite.get("invite_date"));
                request.addProperty("from_name", from == null ? null : name(from));
                request.addProperty("from_email", from == null ? null : string(from, "email"));
                list.add(request);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("requests_received", list);
        return reply;
    }

    private JsonObject openInviteTo(JsonObject me, int inviteId) {
        for (JsonElement e : friends.getAsJsonArray("invites")) {
            JsonObject invite = e.getAsJsonObject();
            if (isOpen(invite) && invite.get("invite_id").getAsInt() == inviteId
                    && invite.has("to") && invite.get("to").getAsLong() == id(me)) {
                return invite;
            }
        }
        return null;
    }

    private JsonObject openInviteBySecret(String secret) {
        for (JsonElement e : friends.getAsJsonArray("invites")) {
            JsonObject invite = e.getAsJsonObject();
            if (isOpen(invite) && secret != null && secret.equals(string(invite, "secret"))) {
                return invite;
            }
        }
        return null;
    }

    private JsonObject findOpenDuplicate(JsonObject candidate) {
        for (JsonElement e : friends.getAsJsonArray("invites")) {
            JsonObject invite = e.getAsJsonObject();
            if (isOpen(invite) && invite.get("from").equals(candidate.get("from"))
                    && sameOrNull(invite, candidate, "to") && sameOrNull(invite, candidate, "to_email")
                    && sameOrNull(invite, candidate, "to_mobile")) {
                return invite;
            }
        }
        return null;
    }

    private static boolean sameOrNull(JsonObject a, JsonObject b, String key) {
        String x = string(a, key);
        String y = string(b, key);
        return x == null ? y == null : x.equalsIgnoreCase(y);
    }

    private static boolean isOpen(JsonObject invite) {
        return "pending".equals(string(invite, "status"));
    }

    private int nextInviteId() {
        int max = 0;
        for (JsonElement e : friends.getAsJsonArray("invites")) {
            max = Math.max(max, e.getAsJsonObject().get("invite_id").getAsInt());
        }
        return max + 1;
    }

    private boolean areFriends(long a, long b) {
        for (JsonElement e : friends.getAsJsonArray("friendships")) {
            if (pairOf(e.getAsJsonArray(), a, b)) {
                return true;
            }
        }
        return false;
    }

    private static boolean pairOf(JsonArray pair, long a, long b) {
        long x = pair.get(0).getAsLong();
        long y = pair.get(1).getAsLong();
        return (x == a && y == b) || (x == b && y == a);
    }

    private void makeFriends(long a, long b) {
        if (!areFriends(a, b)) {
            JsonArray pair = new JsonArray();
            pair.add(a);
            pair.add(b);
            friends.getAsJsonArray("friendships").add(pair);
        }
    }

    private static long id(JsonObject user) {
        return user.get("short_user_id").getAsLong();
    }

    private static String name(JsonObject user) {
        return string(user, "first_name") + " " + string(user, "last_name");
    }

    private static String now() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date());
    }

    private JsonObject sessionUser(BackendStandIn.Request r) {
        String sessionId = r.header("X-Cmt-Session-id");
        JsonObject sessions = sdk.has("sessions") ? sdk.getAsJsonObject("sessions") : new JsonObject();
        if (sessionId == null || !sessions.has(sessionId)) {
            return null;
        }
        return userBy("short_user_id", sessions.get(sessionId).getAsString());
    }

    private JsonObject userBy(String field, String value) {
        if (value == null || !sdk.has("users")) {
            return null;
        }
        for (JsonElement e : sdk.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.has(field) && !user.get(field).isJsonNull() && value.equalsIgnoreCase(user.get(field).getAsString())) {
                return user;
            }
        }
        return null;
    }

    private static JsonArray list(JsonObject body, String key) {
        return body.has(key) && body.get(key).isJsonArray() ? body.getAsJsonArray(key) : new JsonArray();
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
        return error(401, SdkEndpoints.SESSION_EXPIRED, "no valid session");
    }

    private static BackendStandIn.Reply error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error_code", code);
        error.addProperty("error_message", message);
        return new BackendStandIn.Reply(status, error);
    }
}
