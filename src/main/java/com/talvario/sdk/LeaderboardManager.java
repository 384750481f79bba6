/*
 * Keeps one JSON copy of the leaderboard in Sp under LEADERBOARD_KEY. That key is written by a
 * successful GetLeaderboardTask, read by loadLeaderboard and removed on deregistration.
 * pullLeaderboard hands the request to the model's task scheduler with the caller's delay. Both
 * paths deliver results as Leaderboard posts on the Otto bus, so subscribers receive fresh and
 * cached copies through the same event.
 */
package com.talvario.sdk;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Leaderboard;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

/**
 * The leaderboard. A successful pull is cached and posted on the bus; loadLeaderboard posts the
 * cached copy, marked as cached, without a request.
 */
public class LeaderboardManager extends AbstractManager {

    private static final String TAG = "LeaderboardManager";
    private static final String LEADERBOARD_KEY = "com.talvario.sdk.LEADERBOARD_JSON";

    public LeaderboardManager(Model model) {
        super(model);
    }

    /**
     * Acts only on DEREGISTERED; any other AuthStateChange falls through the switch and leaves the
     * cache alone.
     */
    @Subscribe
    public void onAuthStateChange(AuthStateChange state) {
        CLog.v(TAG, "onAuthStateChange " + state);
        switch (state) {
            case DEREGISTERED:
                // Once the key is gone, loadLeaderboard posts nothing until a later pull succeeds
                // and saves again.
                Sp.get().edit().remove(LEADERBOARD_KEY).apply();
                break;
        }
    }

    /** Posts the cached leaderboard on the bus; nothing is posted while none is cached. */
    public void loadLeaderboard() {
        checkPreconditions();
        CLog.v(TAG, "loadLeaderboard");
        // The Sp read and JSON parse run on a new thread, so the post also comes from that thread,
        // not the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Leaderboard leaderboard = loadFromJson(TAG, LEADERBOARD_KEY, new TypeToken<Leaderboard>() {
                }.getType());
                if (leaderboard != null) {
                    // Marks this copy as cached so subscribers can tell it from a pull result,
                    // which this code posts without setting the flag.
                    leaderboard.setCached(true);
                    BusProvider.getInstance().post(leaderboard);
                }
            }
        }).start();
    }

    public void pullLeaderboard(Delay delay, QueuedNetworkCallback<Leaderboard> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new GetLeaderboardTask(callback, model), delay, callback);
    }

    public class GetLeaderboardTask extends AppServerAsyncTask<Void, Leaderboard> {
        public GetLeaderboardTask(QueuedNetworkCallback<Leaderboard> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_leaderboard", null, null,
                    new TypeToken<Leaderboard>() {
                    }.getType(), callback, "GetLeaderboardTask", model);
        }

        /** A failed pull leaves the cached copy in place. */
        @Override
        public void doInBackgroundEndCallback(Leaderboard leaderboard) {
            if (leaderboard.isSuccess) {
                // The save happens before the post, so a subscriber that calls loadLeaderboard on
                // receiving it reads this new copy.
                saveToJson("GetLeaderboardTask", LEADERBOARD_KEY, leaderboard, new TypeToken<Leaderboard>() {
                }.getType());
                BusProvider.getInstance().post(leaderboard);
            }
        }
    }
}
