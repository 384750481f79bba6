package com.talvario.sdk.types;

/**
 * One of the user's friends as get_friends lists them.
 */
public class AppFriend {
    /**
     * The friend's username.
     */
    public String name;

    @Override
    public String toString() {
        return "AppFriend [name=" + name + "]";
    }
}
