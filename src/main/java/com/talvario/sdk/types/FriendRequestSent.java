/*
 * Describes one outgoing friend request through public mutable fields and only the default
 * constructor, so strings and the date start as null, inviteId as 0 and isRegistered as false
 * until assigned.
 */
package com.talvario.sdk.types;

import java.util.Date;

public class FriendRequestSent {
    public String toName;
    public String toEmail;
    public String toMobile;
    public String toFacebookId;
    public Date inviteDate;
    public int inviteId;
    public boolean isRegistered;

    /**
     * String fields are wrapped in single quotes, so an unset toEmail prints as toEmail='null'.
     */
    @Override
    public String toString() {
        return "FriendRequestSent{" +
                "toName='" + toName + '\'' +
                ", toEmail='" + toEmail + '\'' +
                ", toMobile='" + toMobile + '\'' +
                ", toFacebookId='" + toFacebookId + '\'' +
                ", inviteDate=" + inviteDate +
                ", inviteId=" + inviteId +
                ", isRegistered=" + isRegistered +
                '}';
    }
}
