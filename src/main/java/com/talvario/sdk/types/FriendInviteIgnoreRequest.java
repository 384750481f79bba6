/*
 * Wraps one FriendInvitation built from an invite id in a new one-element list; unlike the accept
 * request, it offers no secret-based constructor.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FriendInviteIgnoreRequest {

    public List<FriendInvitation> invites;

    public FriendInviteIgnoreRequest(int inviteId) {
        invites = new ArrayList<>();
        invites.add(new FriendInvitation(inviteId));
    }


    @Override
    public String toString() {
        return "FriendInviteIgnoreRequest [invites=" + invites + "]";
    }


}
