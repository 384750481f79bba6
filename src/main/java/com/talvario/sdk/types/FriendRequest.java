/*
 * Holds a received friend request and exposes it through the four getters overridden from
 * FriendRequestModel. getEmail and getName return the from-prefixed fields, and getDate and
 * getInviteId return the invite fields, each unchanged.
 */
package com.talvario.sdk.types;

import java.util.Date;

@SuppressWarnings("deprecation")
public class FriendRequest extends FriendRequestModel {
    public String fromEmail;
    public String fromName;
    public Date inviteDate;
    public int inviteId;

    public FriendRequest(String fromEmail, String fromName, Date inviteDate,
                         int inviteId) {
        this.fromEmail = fromEmail;
        this.fromName = fromName;
        this.inviteDate = inviteDate;
        this.inviteId = inviteId;
    }


    @Override
    public Date getDate() {
        return inviteDate;
    }

    @Override
    public String getEmail() {
        return fromEmail;
    }

    @Override
    public int getInviteId() {
        return inviteId;
    }

    @Override
    public String getName() {
        return fromName;
    }


    @Override
    public String toString() {
        return "FriendRequest [fromEmail=" + fromEmail + ", fromName="
                + fromName + ", inviteDate=" + inviteDate + ", inviteId="
                + inviteId + "]";
    }

}
