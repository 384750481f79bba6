package com.talvario.sdk;

/**
 * Friends: the friend list, friend requests and invitations.
 */
public class FriendManager extends AbstractManager {

    public FriendManager(Model model) {
        super(model);
    }
}
