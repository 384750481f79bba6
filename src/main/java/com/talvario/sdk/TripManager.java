package com.talvario.sdk;

import com.talvario.ixviria.types.groups.TripLabel;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.SetTripLabelsRequest;
import com.talvario.sdk.types.TripLabelsResponse;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.Sp;

import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Trips: the trip list, trip labels and the transport mode of each trip. Pulls go through the
 * model's task scheduler and successful responses are cached, so the load methods serve the last
 * list without a request. Labels the user sets are kept here at once and sent to the server.
 */
public class TripManager extends AbstractManager {

    private static final String TAG = "TripManager";
    private static final String TRIP_LIST_KEY = "com.talvario.sdk.TRIP_LIST_JSON";
    private static final String TRIP_LABELS_KEY = "com.talvario.sdk.TRIP_LABELS_JSON";

    /** The user's labels by drive id; guarded by itself. */
    private final Map<String, TripLabel> labels = new HashMap<>();

    public TripManager(Model model) {
        super(model);
        resetState();
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange state) {
        CLog.v(TAG, "onAuthStateChange " + state);
        switch (state) {
            case DEREGISTERED:
                Sp.get().edit().remove(TRIP_LIST_KEY).remove(TRIP_LABELS_KEY).apply();
                resetState();
                break;
        }
    }

    /** Posts the cached trip list on the bus; nothing is posted while no list is cached. */
    public void loadTripList() {
        checkPreconditions();
        CLog.v(TAG, "loadTripList");
        new Thread(new Runnable() {
            @Override
            public void run() {
                TripList list = loadTripListCache();
                if (list != null) {
                    BusProvider.getInstance().post(list);
                }
            }
        }).start();
    }

    public void loadMostRecentTrip() {
        loadMostRecentTrip(null);
    }

    /**
     * Posts the most recent cached trip on the bus and to the callback. With no cached trip the
     * callback is not called.
     */
    public void loadMostRecentTrip(final Callback<ProcessedTripSummary> callback) {
        checkPreconditions();
        CLog.v(TAG, "loadMostRecentTrip");
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProcessedTripSummary latest = mostRecent(loadTripListCache());
                if (latest != null) {
                    BusProvider.getInstance().post(latest);
                    postCallback(callback, latest);
                }
            }
        }).start();
    }

    public void pullTripList(Delay delay, QueuedNetworkCallback<TripList> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new GetTripListTask(callback, model), delay, callback);
    }

    public void pullTripLabels(Delay delay, QueuedNetworkCallback<TripLabelsResponse> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new GetTripLabelsTask(callback, model), delay, callback);
    }

    /**
     * Fetches the map of a scored trip (its route and driving events) and stores it where
     * MapDataReader reads it; the response is posted on the bus.
     */
    public void pullTripMap(String driveId, Delay delay, QueuedNetworkCallback<MapScoredTrip> callback) {
        checkPreconditions();
        model.getTaskScheduler().runTask(new GetTripMapTask(driveId, callback, model), delay, callback);
    }

    /** The label the user gave this trip, or null if none. */
    public TripLabel getDriveLabel(String driveId) {
        synchronized (labels) {
            return labels.get(driveId);
        }
    }

    /**
     * The user's own mode for the trip wins over the classifier's; a trip that has neither counts
     * as driven.
     */
    public UserTransportationMode getEffectiveLabel(ProcessedTripSummary trip) {
        TripLabel label = getDriveLabel(trip.driveId);
        if (label != null && label.userTransportationMode != null) {
            return label.userTransportationMode;
        }
        if (trip.classificationLabel != null) {
            return trip.classificationLabel;
        }
        return UserTransportationMode.DRIVER;
    }

    public void setUserTransportationMode(String driveId, UserTransportationMode mode) {
        setUserTransportationMode(Collections.singleton(driveId), mode);
    }

    /** Labels every trip in the set with the mode, keeping any business flag and note they had. */
    public void setUserTransportationMode(Set<String> driveIds, UserTransportationMode mode) {
        checkPreconditions();
        List<TripLabel> changed = new ArrayList<>();
        for (String driveId : driveIds) {
            TripLabel old = getDriveLabel(driveId);
            changed.add(old == null
                    ? new TripLabel(driveId, mode, null, null)
                    : new TripLabel(driveId, mode, old.business, old.businessNote));
        }
        pushLabels(changed);
    }

    /** Marks the trip as business or private with the note, keeping its transport mode. */
    public void setBusinessPrivateMode(String driveId, boolean business, String note) {
        checkPreconditions();
        TripLabel old = getDriveLabel(driveId);
        TripLabel label = new TripLabel(driveId, old == null ? null : old.userTransportationMode, business, note);
        pushLabels(Collections.singletonList(label));
    }

    private void pushLabels(List<TripLabel> changed) {
        storeLabels(changed);
        model.getTaskScheduler().runTask(new SetTripLabelsTask(new SetTripLabelsRequest(changed), null, model),
                Delay.NONE, null);
    }

    private void storeLabels(List<TripLabel> changed) {
        synchronized (labels) {
            for (TripLabel label : changed) {
                if (label != null && label.id != null) {
                    labels.put(label.id, label);
                }
            }
            saveToJson(TAG, TRIP_LABELS_KEY, new HashMap<>(labels),
                    new TypeToken<HashMap<String, TripLabel>>() {
                    }.getType());
        }
    }

    private TripList loadTripListCache() {
        return loadFromJson(TAG, TRIP_LIST_KEY, new TypeToken<TripList>() {
        }.getType());
    }

    /** The trip of the list that started last, or null for no list or no trips. */
    private static ProcessedTripSummary mostRecent(TripList list) {
        ProcessedTripSummary latest = null;
        if (list != null && list.trips != null) {
            for (ProcessedTripSummary trip : list.trips) {
                if (latest == null || startMillis(trip) > startMillis(latest)) {
                    latest = trip;
                }
            }
        }
        return latest;
    }

    private static long startMillis(ProcessedTripSummary trip) {
        return trip.start == null || trip.start.ts == null ? Long.MIN_VALUE : trip.start.ts.getTime();
    }

    private void resetState() {
        Map<String, TripLabel> stored = loadFromJson(TAG, TRIP_LABELS_KEY,
                new TypeToken<HashMap<String, TripLabel>>() {
                }.getType());
        synchronized (labels) {
            labels.clear();
            if (stored != null) {
                labels.putAll(stored);
            }
        }
    }

    public class GetTripListTask extends AppServerAsyncTask<Void, TripList> {
        public GetTripListTask(QueuedNetworkCallback<TripList> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_trips", null, null,
                    new TypeToken<TripList>() {
                    }.getType(), callback, "GetTripListTask", model);
        }

        /** A failed pull leaves the cached list in place. */
        @Override
        public void doInBackgroundEndCallback(TripList list) {
            if (list.isSuccess) {
                if (list.trips != null) {
                    for (ProcessedTripSummary trip : list.trips) {
                        if (trip.start != null && trip.start.ts != null) {
                            trip.setDaysAgo();
                        }
                    }
                }
                saveToJson("GetTripListTask", TRIP_LIST_KEY, list, new TypeToken<TripList>() {
                }.getType());
                BusProvider.getInstance().post(list);
                // the most recent trip may have changed with the new list
                ProcessedTripSummary latest = mostRecent(list);
                if (latest != null) {
                    BusProvider.getInstance().post(latest);
                }
            }
        }
    }

    public class GetTripMapTask extends AppServerAsyncTask<Void, MapScoredTrip> {
        public GetTripMapTask(String driveId, QueuedNetworkCallback<MapScoredTrip> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_trip_map/?drive_id=" + driveId, null, null,
                    new TypeToken<MapScoredTrip>() {
                    }.getType(), callback, "GetTripMapTask " + driveId, model);
        }

        @Override
        public void doInBackgroundEndCallback(MapScoredTrip map) {
            if (map.isSuccess && map.driveId != null) {
                new MapDataReader(model.getContext()).saveScoredDrive(map);
            }
        }
    }

    public class GetTripLabelsTask extends AppServerAsyncTask<Void, TripLabelsResponse> {
        public GetTripLabelsTask(QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
            super(HttpMethod.GET, "/mobile/v3/get_trip_labels", null, null,
                    new TypeToken<TripLabelsResponse>() {
                    }.getType(), callback, "GetTripLabelsTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(TripLabelsResponse response) {
            if (response.isSuccess) {
                storeLabels(response.labels);
            }
        }
    }

    public class SetTripLabelsTask extends AppServerAsyncTask<SetTripLabelsRequest, TripLabelsResponse> {
        public SetTripLabelsTask(SetTripLabelsRequest params, QueuedNetworkCallback<TripLabelsResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/set_trip_labels", params,
                    new TypeToken<SetTripLabelsRequest>() {
                    }.getType(), new TypeToken<TripLabelsResponse>() {
                    }.getType(), callback, "SetTripLabelsTask", model);
        }

        /** The server's copy (with its version) replaces the local one. */
        @Override
        public void doInBackgroundEndCallback(TripLabelsResponse response) {
            if (response.isSuccess) {
                storeLabels(response.labels);
            }
        }
    }
}
