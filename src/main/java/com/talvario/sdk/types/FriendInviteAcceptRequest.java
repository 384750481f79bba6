/*
 * Wraps a single FriendInvitation in a list, built from either an invite id or an invite secret;
 * each constructor creates a fresh one-element list, so instances never share it.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class FriendInviteAcceptRequest {

    public List<FriendInvitation> invites;


    public FriendInviteAcceptRequest(int inviteId) {
        invites = new ArrayList<>();
        invites.add(new FriendInvitation(inviteId));
    }

    public FriendInviteAcceptRequest(String inviteSecret) {
        invites = new ArrayList<>();
        invites.add(new FriendInvitation(inviteSecret));
    }


    @Override
    public String toString() {
        return "AcceptFriendInviteRequest [invites=" + invites + "]";
    }


}
