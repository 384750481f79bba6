/*
 * Fetches a user's badges, driving tips and rewards balance from the app server, claims rewards
 * and badges, and keeps local copies of the results. Each pull or push method checks preconditions
 * first. It then builds an AppServerAsyncTask subclass from an HTTP method, a path and Gson type
 * tokens, and hands it with the caller's callback to the model's task scheduler. When a response
 * reports success, the task's end callback stores it locally: badges and tips as JSON under fixed
 * keys, the balance as a float preference. The load methods read that JSON back on a new thread
 * and post any non-null result to the bus, so they return whatever the last successful server call
 * stored.
 */
package com.talvario.sdk;

import android.content.SharedPreferences;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.BadgesResponse;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.ClaimBadgeResponse;
import com.talvario.sdk.types.ClaimBadgesRequest;
import com.talvario.sdk.types.ClaimRewardRequest;
import com.talvario.sdk.types.ClaimRewardResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.DrivingTips;
import com.talvario.sdk.types.GetRewardsBalanceResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

public class ScoreManager extends AbstractManager {

    private static final String TAG = "ScoreManager";

    public ScoreManager(Model model) {
        super(model);
        resetState();
    }

    /**
     * Claims are scheduled with Delay.NONE, while the pull methods let the caller choose the
     * delay; the cached balance changes only if the server reports success, as ClaimRewardTask
     * shows.
     */
    public void claimReward(ClaimRewardRequest params, QueuedNetworkCallback<ClaimRewardResponse> callback) {
        checkPreconditions();
        ClaimRewardTask task = new ClaimRewardTask(params, callback, model);
        model.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    @Override
    public void registerBus() {
        super.registerBus();
        CLog.v(TAG, "onStart");
    }

    /** returns current cached rewards balance, i.e. what we get from the most recent claim_reward operation
     * or else the get_rewards_balance operation */
    public float getRewardsBalance() {
        SharedPreferences prefs = Sp.get();
        // Both ClaimRewardTask and GetRewardsBalanceTask write this preference, so the newest
        // successful response of either kind wins; before any success the default of 0 is
        // returned.
        return prefs.getFloat("com.talvario.ixviria.PREF_REWARDS_BALANCE", 0);
    }

    /**
     * Passes a null callback, so the result is not handed to any caller, though a non-null cached
     * value is still posted to the bus by LoadBadgesRunnable.
     */
    public void loadBadges() {
        loadBadges(null);
    }

    public void loadDrivingTips() {
        loadDrivingTips(null);
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange state) {
        CLog.v(TAG, "onAuthStateChange " + state);
        // Only DEREGISTERED is acted on; every other state leaves the switch without effect.
        switch (state) {
            case DEREGISTERED:
                resetState();
                break;
        }
    }

    /**
     * Goes to the server, unlike loadBadges, which only reads the local cache; a successful
     * response replaces the cached badges JSON that loadBadges later returns.
     */
    public void pullBadges(Delay delay, QueuedNetworkCallback<BadgesResponse> callback) {
        checkPreconditions();
        GetBadgesTask task2 = new GetBadgesTask(callback, model);
        model.getTaskScheduler().runTask(task2, delay, callback);
    }

    public void pullDrivingTips(Delay delay, QueuedNetworkCallback<DrivingTips> callback) {
        checkPreconditions();
        GetDrivingTipsTask task3 = new GetDrivingTipsTask(callback, model);
        model.getTaskScheduler().runTask(task3, delay, callback);
    }

    /**
     * Pulls a fresh copy of the current balance. The locally cached balance will be updated as a side-effect
     * @param delay network request delay
     * @param callback the callback to be invoked on completion of this operation
     */
    public void pullRewardsBalance(Delay delay, QueuedNetworkCallback<GetRewardsBalanceResponse> callback) {
        checkPreconditions();
        GetRewardsBalanceTask task = new GetRewardsBalanceTask(callback, model);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Unlike the other server calls, this goes through runUniqueTask and takes no delay; a
     * successful response is stored under the same key as fetched badges.
     */
    public void pushClaimBadge(ClaimBadgesRequest param, QueuedNetworkCallback<ClaimBadgeResponse> callback) {
        checkPreconditions();
        ClaimBadgeTask task2 = new ClaimBadgeTask(param, callback, model);
        model.getTaskScheduler().runUniqueTask(task2, callback);
    }

    public void loadBadges(Callback<BadgesResponse> callback) {
        checkPreconditions();
        CLog.v(TAG, "loadBadges");
        // Each call starts a fresh thread, so the cache read does not block the caller; two quick
        // calls run two independent reads whose bus posts and callbacks may arrive in either
        // order.
        new Thread(new LoadBadgesRunnable(callback)).start();
    }

    public void loadDrivingTips(Callback<DrivingTips> callback) {
        checkPreconditions();
        CLog.v(TAG, "loadDrivingTips");
        new Thread(new LoadDrivingTipsRunnable(callback)).start();
    }

    private void resetState() {
    }

    public class LoadBadgesRunnable implements Runnable {
        public final Callback<BadgesResponse> callback;

        public LoadBadgesRunnable(Callback<BadgesResponse> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            BadgesResponse response = loadFromJson(TAG, "com.talvario.ixviria.PROFILE_BADGES",
                    new TypeToken<BadgesResponse>() {
                    }.getType());
            if (response != null) {
                // Setting the cached flag lets bus subscribers tell this stored copy from a fresh
                // network response of the same type.
                response.setCached(true);
                BusProvider.getInstance().post(response);
            } else {
                CLog.v(TAG, "LoadBadgesTask null badges");
            }
            // The callback runs even when nothing is cached, receiving null, and it runs after the
            // bus post.
            postCallback(this.callback, response);
        }
    }

    public class LoadDrivingTipsRunnable implements Runnable {
        public final Callback<DrivingTips> callback;

        public LoadDrivingTipsRunnable(Callback<DrivingTips> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            DrivingTips response = loadFromJson(TAG, "com.talvario.ixviria.DRIVING_TIPS_JSON",
                    new TypeToken<DrivingTips>() {
                    }.getType());
            // As with badges, only a non-null cache is posted to the bus, but the callback always
            // runs, with null when nothing is cached.
            if (response != null) {
                response.setCached(true);
                BusProvider.getInstance().post(response);
            }
            postCallback(this.callback, response);
        }
    }

    public class GetDrivingTipsTask extends AppServerAsyncTask<Void, DrivingTips> {
        public GetDrivingTipsTask(QueuedNetworkCallback<DrivingTips> callback, Model model) {
            // A GET carries no body, so both the request object and its type are null; the
            // response is parsed into DrivingTips using the generic type captured by the anonymous
            // TypeToken subclass.
            super(HttpMethod.GET, "/mobile/v3/get_tips", null, null,
                    new TypeToken<DrivingTips>() {
                    }.getType(), callback, "GetDrivingTipsTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(DrivingTips tips) {
            // Only successful responses overwrite the cache, so a failed fetch leaves the previous
            // tips for LoadDrivingTipsRunnable to return.
            if (tips.isSuccess) {
                saveToJson("GetDrivingTipsTask", "com.talvario.ixviria.DRIVING_TIPS_JSON", tips,
                        new TypeToken<DrivingTips>() {
                        }.getType());
            }
            CLog.v("GetDrivingTipsTask", this.label + " doInBackgroundEndCallback end");
        }
    }

    public class GetBadgesTask extends AppServerAsyncTask<Void, BadgesResponse> {
        public GetBadgesTask(QueuedNetworkCallback<BadgesResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_badges", null, null,
                    new TypeToken<BadgesResponse>() {
                    }.getType(), callback, "GetBadgesTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(BadgesResponse response) {
            // As with tips, a failed fetch keeps the previous badges cache.
            if (response.isSuccess) {
                saveToJson("GetBadgesTask", "com.talvario.ixviria.PROFILE_BADGES", response,
                        new TypeToken<BadgesResponse>() {
                        }.getType());
            }
            CLog.v("GetBadgesTask", this.label + " doInBackgroundEndCallback end");
        }
    }

    public class ClaimBadgeTask extends AppServerAsyncTask<ClaimBadgesRequest, ClaimBadgeResponse> {
        public ClaimBadgeTask(ClaimBadgesRequest param, QueuedNetworkCallback<ClaimBadgeResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/claim_badges", param,
                    new TypeToken<ClaimBadgesRequest>() {
                    }.getType(), new TypeToken<ClaimBadgeResponse>() {
                    }.getType(), callback, "ClaimBadgeTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(ClaimBadgeResponse claimBadgeResponse) {
            if (claimBadgeResponse.isSuccess) {
                // Writes the claim response to the key LoadBadgesRunnable reads, passing the
                // BadgesResponse type token. After a successful claim, the badges cache therefore
                // holds this response rather than the last get_badges result.
                saveToJson("ClaimBadgeTask", "com.talvario.ixviria.PROFILE_BADGES", claimBadgeResponse,
                        new TypeToken<BadgesResponse>() {
                        }.getType());
            }
        }
    }

    public class ClaimRewardTask extends AppServerAsyncTask<ClaimRewardRequest, ClaimRewardResponse> {
        public ClaimRewardTask(ClaimRewardRequest params, QueuedNetworkCallback<ClaimRewardResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/claim_reward", params,
                    new TypeToken<ClaimRewardRequest>() {
                    }.getType(), new TypeToken<ClaimRewardResponse>() {

                    }.getType(), callback, "ClaimRewardTask", model);
        }

        /** caches the new balance to Sp if the request is successful */
        @Override
        public void doInBackgroundEndCallback(ClaimRewardResponse response) {
            if (response.isSuccess) {
                // The balance is stored as a float, so reads return float precision: a balance of
                // 12.5 is kept exactly, while one needing more than about seven significant digits
                // is rounded.
                Sp.putSharedPreference("com.talvario.ixviria.PREF_REWARDS_BALANCE",
                        response.balance.floatValue(), "ClaimRewardTask");
            }
        }
    }

    public class GetRewardsBalanceTask extends AppServerAsyncTask<Void, GetRewardsBalanceResponse> {
        public GetRewardsBalanceTask(QueuedNetworkCallback<GetRewardsBalanceResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_rewards_balance", null, null,
                    new TypeToken<GetRewardsBalanceResponse>() {
                    }.getType(), callback, "GetRewardsBalanceTask", model);
        }

        /** caches the new balance to Sp if the request is successful */
        @Override
        public void doInBackgroundEndCallback(GetRewardsBalanceResponse response) {
            if (response.isSuccess) {
                // Uses the same key as ClaimRewardTask, so a later successful balance fetch
                // overwrites a claimed balance, and a later successful claim overwrites a fetched
                // one.
                Sp.putSharedPreference("com.talvario.ixviria.PREF_REWARDS_BALANCE",
                        response.balance.floatValue(), "GetRewardsBalanceTask");
            }
        }
    }

}
