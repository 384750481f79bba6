package com.talvario.sdk;

/**
 * The leaderboard.
 */
public class LeaderboardManager extends AbstractManager {

    public LeaderboardManager(Model model) {
        super(model);
    }
}
