package com.talvario.ixviria.api;

import android.content.Context;

import com.talvario.ixviria.api.response.UserResponse;
import com.talvario.ixviria.api.response.VehiclesResponse;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.util.GsonHelper;

import java.util.Collections;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Calls to the SDK server that the dashboard makes outside the SDK's managers, through the SDK's
 * PassThruRequester (its base URL, headers and session). Results reach the observer on the main
 * thread; a failed call reaches its onError.
 */
public class NetworkUtils {
    public static final int INITIAL_VALUE = 0;
    /** The scores of one user: overall, the latest day's, scored distance and trips. */
    public static final String GET_USER_SCORES = "/mobile/v3/get_user_scores";
    /** The user's vehicles with their scores. */
    public static final String GET_VEHICLES = "/mobile/v3/get_vehicles_v2";

    private NetworkUtils() {
    }

    public static void getUser(Context context, long shortUserId, Observer<UserResponse> observer) {
        PassThruRequester.get(context)
                .get(GET_USER_SCORES, Collections.singletonMap("user_id", Long.toString(shortUserId)), null)
                .map(body -> GsonHelper.getGson().fromJson(body, UserResponse.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    public static void getVehicles(Context context, Observer<VehiclesResponse> observer) {
        PassThruRequester.get(context)
                .get(GET_VEHICLES, Collections.<String, String>emptyMap(), null)
                .map(body -> GsonHelper.getGson().fromJson(body, VehiclesResponse.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
