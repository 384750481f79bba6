/*
 * Wraps a list of AppFriend entries in a Leaderboard subtype, storing the caller's list directly
 * and printing it in toString.
 */
package com.talvario.sdk.types;

import java.util.List;

@SuppressWarnings("deprecation")
public class AppFriends extends Leaderboard {

    public List<AppFriend> friends;

    public AppFriends(List<AppFriend> friends) {
        this.friends = friends;
    }


    @Override
    public String toString() {
        return "LeaderboardResponse [friends=" + friends + "]";
    }

}
