package com.talvario.sdk.types;

import java.util.Date;

/**
 * A friend invitation as the app shows it: who sent it, when, and the id to accept or ignore it
 * by.
 */
public abstract class FriendRequestModel {

    public abstract Date getDate();

    public abstract String getEmail();

    public abstract int getInviteId();

    public abstract String getName();
}
