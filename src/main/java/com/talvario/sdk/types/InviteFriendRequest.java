/*
 * Builds an invite request holding a list of Invitees. Invitees can only be made through the
 * static factories, because their constructor is private. Each factory fills one contact route and
 * leaves the others null, and getEmail and getMobile read only the first list entry.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("DeserializeAllFields")
public class InviteFriendRequest {

    public List<Invitee> to;

    /**
     * Keeps the caller's list, not a copy, so later changes to that list show up in this request.
     */
    public InviteFriendRequest(ArrayList<Invitee> to) {
        this.to = to;
    }

    public InviteFriendRequest(Invitee invitee) {
        this.to = new ArrayList<>();
        this.to.add(invitee);
    }

    public static Invitee getInviteeByEmail(String name, String email) {
        return new Invitee(name, email, null, null);
    }

    public static Invitee getInviteeByPhone(String name, String mobile) {
        return new Invitee(name, null, mobile, null);
    }

    public static Invitee getInviteeByUsername(String username) {
        return new Invitee(null, null, null, username);
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, for example one built from an empty
     * ArrayList.
     */
    public String getEmail() {
        return to.get(0).email;
    }

    public String getMobile() {
        return to.get(0).mobile;
    }

    public static class Invitee {
        public final String email;
        public final String mobile;
        public final String name;
        public final String username;

        /**
         * Parameters run name, email, mobile, username, unlike the field order, so the factories
         * pass null in the unused slots; getInviteeByUsername leaves name null too.
         */
        private Invitee(String name, String email, String mobile, String username) {
            this.email = email;
            this.mobile = mobile;
            this.name = name;
            this.username = username;
        }

    }

}
