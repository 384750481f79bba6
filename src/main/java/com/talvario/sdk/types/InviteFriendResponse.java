package com.talvario.sdk.types;

import java.util.List;

/**
 * Posted on the bus when an invitation request ends: whether it was sent, and to whom (the
 * invitees of the request, in its order).
 */
public class InviteFriendResponse {
    public final boolean success;
    public final List<InviteFriendRequest.Invitee> invitees;

    public InviteFriendResponse(boolean success, List<InviteFriendRequest.Invitee> invitees) {
        this.success = success;
        this.invitees = invitees;
    }

    @Override
    public String toString() {
        return "InviteFriendResponse [success=" + success + ", invitees=" + invitees + "]";
    }
}
