package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.tuple.NetworkActivityTuple;

/**
 * Notes the network around trip boundaries: whether a connection was up and the app's traffic
 * since the last check, written with the trip data.
 */
public class NetworkCheckManager {

    private static final String TAG = "NetworkCheckManager";

    private static NetworkCheckManager instance;

    private final Context context;

    private NetworkCheckManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkCheckManager get(Context context) {
        if (instance == null) {
            instance = new NetworkCheckManager(context);
        }
        return instance;
    }

    public void check(String label) {
        boolean available = ConnectionManager.get(context).isNetworkAvailable();
        CLog.i(TAG, label + " network available=" + available);
        NetworkActivityTuple tuple = NetworkActivityTuple.getTuple();
        if (tuple != null) {
            TupleWriter.write(tuple);
        }
    }
}
